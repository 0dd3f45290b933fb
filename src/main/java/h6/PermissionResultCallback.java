package h6;

/** Told once whether a permission request was granted. */
public interface PermissionResultCallback {

    void onResult(boolean granted);
}
