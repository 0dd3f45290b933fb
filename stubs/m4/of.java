// Stand-in for androidx.core's permission check (served only as an AAR), done on the Context itself.
package m4;

import android.content.Context;

public final class of {

    /** PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1) for this process. */
    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
