/*
 * Reports whether the Bluetooth scan and connect permissions are held, and hands the outcome of
 * permission request 4102 to a one-shot callback that is cleared after each result.
 */
package com.selrovel.client;

import android.content.pm.PackageManager;
import android.os.Build;

import h6.PermissionResultCallback;

import m4.of;

import y5.d_2;

public final class FlutterHostActivity extends d_2 {

    public static final int PERMISSION_GRANTED = PackageManager.PERMISSION_GRANTED;

    /**
     * Callback notified with the outcome of the pending permission request; cleared once a result arrives.
     */
    public PermissionResultCallback pendingCallback;

    public final boolean hasBluetoothPermissions() {
        // Below API level 31 these permissions are not checked, so the method reports true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        String[] permissions = {"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"};
        for (String permission : permissions) {
            // Returns false at the first permission whose status differs from PERMISSION_GRANTED.
            if (of.a(this, permission) != PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes leave pendingCallback untouched.
        if (requestCode != 4102) {
            return;
        }
        // For example, grantResults {0, 0} reports true, while {0, -1} reports false.
        boolean granted = false;
        // Granted only when there is at least one result and every result is granted
        if (grantResults.length != 0) {
            granted = true;
            for (int result : grantResults) {
                if (result != PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }

        PermissionResultCallback callback = pendingCallback;
        if (callback != null) {
            callback.onResult(granted);
        }

        // Cleared after delivery, so each callback is notified at most once.
        pendingCallback = null;
    }
}
