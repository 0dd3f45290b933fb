/*
 * Checks FlutterHostActivity's Bluetooth permission handling under Robolectric. From API 31 on,
 * hasBluetoothPermissions needs both the scan and connect permissions. onRequestPermissionsResult
 * for request code 4102 hands the pending callback one boolean, true only when every result is
 * granted, and then clears it. JUnit builds a fresh activity through setup for each test, so each
 * one starts holding no permission.
 */
package com.selrovel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Build;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FlutterHostActivityTest {

    /**
     * The two permissions the activity checks together from API 31 on, used as the answered
     * request in the result tests.
     */
    private static final String[] BLUETOOTH = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};

    private final FlutterHostActivity activity = Robolectric.buildActivity(FlutterHostActivity.class).setup().get();

    /**
     * Collects each boolean a callback gets, in order, so a test sees both what was delivered and
     * how many times.
     */
    private final List<Boolean> results = new ArrayList<>();

    @Test
    public void bluetoothPermissionsAreHeldOnlyWhenBothAreGranted() {
        assertFalse(activity.hasBluetoothPermissions());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        assertFalse(activity.hasBluetoothPermissions());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertTrue(activity.hasBluetoothPermissions());
    }

    @Test
    public void bluetoothPermissionsAreNotCheckedBelowApi31() {
        // The finally restores the static field even when the assertion fails, since the change
        // would otherwise outlast this test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            assertTrue(activity.hasBluetoothPermissions());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void theSystemsAnswerReachesThePendingCallbackOnce() {
        activity.pendingCallback = results::add;
        // Robolectric records the request instead of showing a dialog, and the shadow's last
        // request gives the code and permissions to answer with.
        activity.requestPermissions(BLUETOOTH, 4102);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Zero is PERMISSION_GRANTED, so two zeros for the two permissions give true.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0, 0});
        assertEquals(List.of(true), results);
        assertNull(activity.pendingCallback);
        // A second answer with the same code finds no pending callback, so results keeps its
        // single entry.
        activity.onRequestPermissionsResult(4102, BLUETOOTH, new int[] {0, 0});
        assertEquals(List.of(true), results);
    }

    @Test
    public void aDeniedOrEmptyAnswerIsNotGrantedAndOtherCodesLeaveTheCallback() {
        // {0, -1} holds one denial (-1 is PERMISSION_DENIED) and {} holds no results; each gives
        // false, and the callback is set again each time because the answer cleared it.
        for (int[] answer : new int[][] {{0, -1}, {}}) {
            activity.pendingCallback = results::add;
            activity.onRequestPermissionsResult(4102, BLUETOOTH, answer);
        }
        activity.pendingCallback = results::add;
        // Code 1 is not 4102, so the callback is neither called nor cleared.
        activity.onRequestPermissionsResult(1, BLUETOOTH, new int[] {0, 0});
        assertEquals(List.of(false, false), results);
        assertTrue(activity.pendingCallback != null);
    }
}
