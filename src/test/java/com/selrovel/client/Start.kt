/*
 * Runs one scripted session and prints each step. Engine creates map view 1 from creation
 * parameters, and Dart's calls go through Engine.call to the view's handler. The main looper is
 * idled so the map becomes ready, and taps are fired through the listeners the view set on the
 * map. A Bluetooth permission request is then answered and the view disposed. All steps share one
 * activity, engine and view, and order matters: calls made before the looper is idled meet a map
 * that is not ready.
 */
package com.selrovel.client

import android.Manifest
import android.os.Looper
import androidx.lifecycle.Lifecycle.State
import com.huawei.hms.maps.model.LatLng
import h6.PermissionResultCallback
import huawei.map.Engine
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: launches FlutterHostActivity on Robolectric and plays the Flutter engine and its Dart
 * side for one Huawei map view, printing what happens. Run with `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun session() {
        val activity = Robolectric.buildActivity(FlutterHostActivity::class.java).setup().get()
        println("FlutterHostActivity resumed; Bluetooth permissions held: ${activity.hasBluetoothPermissions()}")

        val engine = Engine(activity, ::println)
        // Set before create, so the MapView gets create, start and resume as soon as the view is
        // built.
        engine.lifecycle.currentState = State.RESUMED
        val view = engine.create(1, mapOf(
            "initialCameraPosition" to mapOf("target" to listOf(48.85, 2.35), "zoom" to 12),
            "markers" to listOf(mapOf("markerId" to "louvre", "position" to listOf(48.86, 2.34))),
            "polylines" to listOf(mapOf("polylineId" to "walk", "points" to listOf(listOf(48.85, 2.35), listOf(48.86, 2.34))))
        ))
        val map = view.mapView.map
        // The view id 1 given to create yields this name, under which the view registers its
        // handler.
        val channel = "native_huawei_map_1"
        println("HuaweiMapView on $channel; MapView calls: ${view.mapView.calls}")
        // Prints the reply, still pending if the view has not answered, then the map's camera and
        // the view's marker and polyline ids, so each call's effect shows.
        fun dart(method: String, arguments: Any? = null) = engine.call(channel, method, arguments).also {
            println("Dart calls $method $arguments -> $it")
            println("  map: camera ${map.cameraPosition}, markers ${view.markers.keys}, polylines ${view.polylines.keys}")
        }

        // Asked before the map is ready, so its reply prints as pending here and is printed again
        // after the looper runs.
        val waiter = dart("waitUntilReady")
        // Runs the map-ready callback that getMapAsync posted; the view then applies the
        // parameters and answers the waiting reply with success.
        shadowOf(Looper.getMainLooper()).idle()
        println("map ready; the early waitUntilReady -> $waiter")
        dart("upsertMarker", mapOf("markerId" to "cafe", "position" to listOf(48.87, 2.33), "icon" to mapOf("type" to "defaultMarker", "hue" to 200)))
        // zoomIn raises the zoom by one, 12 to 13.
        dart("animateCamera", mapOf("type" to "zoomIn"))
        dart("removeMarker", mapOf("markerId" to "louvre"))
        // updateMap takes these as the full parameters: map type 2, only the tower marker, and no
        // polylines because none are given.
        dart("updateMap", mapOf("mapType" to 2, "markers" to listOf(mapOf("markerId" to "tower", "position" to listOf(48.858, 2.294)))))
        // An unknown method: the reply prints notImplemented and the map is unchanged.
        dart("flyAway")

        println("a user taps the map and the marker:")
        map.onClick!!.onMapClick(LatLng(48.85, 2.3))
        // single holds because updateMap left only the tower marker; the view sends marker#onTap
        // with tower as its id.
        map.onMarkerClick!!.onMarkerClick(map.markers.single())

        activity.pendingCallback = PermissionResultCallback { println("permission request 4102 granted: $it") }
        activity.requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), 4102)
        val request = shadowOf(activity).lastRequestedPermission
        println("the system asks the user for ${request.requestedPermissions.toList()}; the user allows both")
        shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        // IntArray(2) is two zeros, PERMISSION_GRANTED for both, so the callback prints true and
        // is then cleared.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2))
        println("Bluetooth permissions held: ${activity.hasBluetoothPermissions()}")

        // Dispose pauses, stops and destroys the MapView and detaches the view's handler from the
        // channel.
        view.dispose()
        println("disposed; MapView calls: ${view.mapView.calls}")
    }
}
