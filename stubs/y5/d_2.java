// Stand-in for the Flutter host activity base, which the Flutter engine brings: a plain Activity.
package y5;

import android.app.Activity;

public class d_2 extends Activity {
}
