/*
 * Tests HuaweiMapView through Engine and the map its MapView holds. Each test gets a fresh engine
 * with a resumed lifecycle and view 7, built with a camera, map type 2, the compass off, top
 * padding 24, the home marker and two polylines. Until ready idles the main looper, the map-ready
 * callback has not run, so calls needing the map wait or do nothing. call routes a Dart method
 * through native_huawei_map_7 and gives back the reply's answer. Assertions read the recorded
 * MapView calls, map settings, markers, polylines and what reached Dart.
 */
package huawei.map

import android.graphics.Bitmap
import android.os.Looper
import androidx.lifecycle.Lifecycle.State
import com.huawei.hms.maps.model.CameraPosition
import com.huawei.hms.maps.model.LatLng
import com.selrovel.client.FlutterHostActivity
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class HuaweiMapViewTest {
    /**
     * RESUMED is set before the view exists, so creation alone takes the MapView through create,
     * start and resume.
     */
    val engine = Engine(Robolectric.buildActivity(FlutterHostActivity::class.java).setup().get())
        .apply { lifecycle.currentState = State.RESUMED }
    /**
     * The one initial marker; after ready, markerIds maps the map's first id m0 to it.
     */
    val home = mapOf("markerId" to "home", "position" to listOf(52.5, 13.4))
    /**
     * The broken polyline's only point has a single coordinate, so the view leaves it out and only
     * route reaches the map.
     */
    val view = engine.create(7, mapOf(
        "initialCameraPosition" to mapOf("target" to listOf(52.5, 13.4), "zoom" to 12),
        "mapType" to 2,
        "options" to mapOf("compassEnabled" to false),
        "padding" to mapOf("top" to 24),
        "markers" to listOf(home),
        "polylines" to listOf(
            mapOf("polylineId" to "route", "points" to listOf(listOf(52.5, 13.4), listOf(52.6, 13.5)), "width" to 4),
            mapOf("polylineId" to "broken", "points" to listOf(listOf(1)))
        )
    ))
    /**
     * A getter reaching through view.mapView; the view itself only receives this map once ready
     * has run.
     */
    val map get() = view.mapView.map

    /**
     * Idling the main looper runs the map-ready callback that getMapAsync posted.
     */
    fun ready() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Gives only the answer text: success, error, notImplemented, or pending while the view has
     * not answered.
     */
    fun call(method: String, arguments: Any? = null) = engine.call("native_huawei_map_7", method, arguments).answer

    @Test
    fun creationReachesTheMapOptionsChannelAndResumedLifecycle() {
        // The two-number target becomes a LatLng and zoom 12 a float, with tilt and bearing 0.
        assertEquals(CameraPosition(LatLng(52.5, 13.4), 12f, 0f, 0f), view.mapView.options.camera)
        assertEquals(2, view.mapView.options.mapType)
        // The view registers itself as the handler for its channel.
        assertSame(view, engine.handlers["native_huawei_map_7"])
        assertEquals(listOf("create", "start", "resume"), view.mapView.calls)
    }

    @Test
    fun creationDefaults() {
        // A target without a zoom gets zoom 14.
        val zoomed = engine.create(8, mapOf("initialCameraPosition" to mapOf("target" to listOf(1, 2))))
        assertEquals(CameraPosition(LatLng(1.0, 2.0), 14f, 0f, 0f), zoomed.mapView.options.camera)
        // Without a target there is no initial camera even though a zoom is given, and without
        // mapType the options keep type 1.
        val plain = engine.create(9, mapOf("initialCameraPosition" to mapOf("zoom" to 3)))
        assertNull(plain.mapView.options.camera)
        assertEquals(1, plain.mapView.options.mapType)
    }

    @Test
    fun lifecycleTransitionsReachTheMapViewOnceEach() {
        // Down to CREATED pauses and stops the MapView, back to RESUMED starts and resumes it, and
        // DESTROYED pauses, stops and destroys it; the dispose that follows adds no second
        // destroy.
        engine.lifecycle.currentState = State.CREATED
        engine.lifecycle.currentState = State.RESUMED
        engine.lifecycle.currentState = State.DESTROYED
        view.dispose()
        assertEquals(
            listOf("create", "start", "resume", "pause", "stop", "start", "resume", "pause", "stop", "destroy"),
            view.mapView.calls
        )
    }

    @Test
    fun disposeReleasesOnceAndDetaches() {
        // The second dispose adds nothing, and the later DESTROYED reaches no observer because the
        // view has removed itself from the lifecycle.
        view.dispose()
        view.dispose()
        engine.lifecycle.currentState = State.DESTROYED
        assertEquals(listOf("create", "start", "resume", "pause", "stop", "destroy"), view.mapView.calls)
        assertNull(engine.handlers["native_huawei_map_7"])
        assertEquals(0, engine.lifecycle.observerCount)
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    fun mapReadyAppliesTheParamsThenAnswersWaitersAndSendsLoadedOnce() {
        val reply = engine.call("native_huawei_map_7", "waitUntilReady")
        assertEquals("pending", reply.answer)
        ready()
        assertEquals("success", reply.answer)
        assertEquals(2, map.mapType)
        // Only mapType and the compass were given, yet buildings are on, my location is off, and
        // the toolbar, location button and zoom controls are turned off while rotate and tilt stay
        // on.
        assertTrue(map.isBuildingsEnabled)
        assertFalse(map.isMyLocationEnabled)
        with(map.uiSettings) {
            assertEquals(listOf(false, false, false, true, true, false), listOf(isCompassEnabled, isMapToolbarEnabled,
                isMyLocationButtonEnabled, isRotateGesturesEnabled, isTiltGesturesEnabled, isZoomControlsEnabled))
        }
        assertEquals(listOf(0, 72, 0, 0), map.padding)
        // Marker ids on the map run m0, m1 and so on; markerIds maps them back to Dart's ids for
        // marker#onTap.
        assertEquals(mapOf("m0" to "home"), view.markerIds)
        assertEquals(listOf("route"), view.polylines.keys.toList())
        assertEquals(12f, map.polylines.single().options.width)
        // ready has already sent map#loaded from the map-ready path, so this call adds no second
        // entry.
        map.onLoaded!!.onMapLoaded()
        assertEquals(listOf("map#loaded null"), engine.toDart)
    }

    @Test
    fun mapLoadedIsNeverSentAfterDispose() {
        // Dispose comes before ready, so the map-ready callback runs on a disposed view and
        // neither it nor the loaded callback sends anything.
        view.dispose()
        ready()
        map.onLoaded!!.onMapLoaded()
        assertEquals(listOf<String>(), engine.toDart)
    }

    @Test
    fun waitUntilReadyQueuedBeforeDisposeFails() {
        // A waiter still pending at dispose is answered with error.
        val reply = engine.call("native_huawei_map_7", "waitUntilReady")
        view.dispose()
        assertEquals("error", reply.answer)
    }

    @Test
    fun waitUntilReadyIsAnsweredAtOnceWhenReady() {
        ready()
        assertEquals("success", call("waitUntilReady"))
    }

    @Test
    fun animateCameraMovesTheCamera() {
        ready()
        // Camera updates apply at once here: zoom 12 goes to 13 and back to 12.
        call("animateCamera", mapOf("type" to "zoomIn"))
        assertEquals(13f, map.cameraPosition.zoom)
        call("animateCamera", mapOf("type" to "zoomOut"))
        assertEquals(12f, map.cameraPosition.zoom)
        // Decoded like the initial camera: a target alone gives zoom 14 with tilt and bearing 0.
        call("animateCamera", mapOf("type" to "newCameraPosition", "cameraPosition" to mapOf("target" to listOf(1, 2))))
        assertEquals(CameraPosition(LatLng(1.0, 2.0), 14f, 0f, 0f), map.cameraPosition)
        val bounds = mapOf("southwest" to listOf(10, 20), "northeast" to listOf(20, 40))
        // Bounds from (10, 20) to (20, 40) centre the camera on (15, 30); padding 30 reaches the
        // update unchanged at the default density.
        call("animateCamera", mapOf("type" to "newLatLngBounds", "bounds" to bounds, "padding" to 30))
        assertEquals(LatLng(15.0, 30.0), map.cameraPosition.target)
        assertEquals(30, map.lastUpdate!!.padding)
    }

    @Test
    fun animateCameraBeforeReadyOrOfUnknownTypeSucceedsAndMovesNothing() {
        // Before ready the call still succeeds but nothing moves; after it, an unknown type and
        // missing arguments also succeed and leave lastUpdate null.
        assertEquals("success", call("animateCamera", mapOf("type" to "zoomIn")))
        ready()
        assertEquals("success", call("animateCamera", mapOf("type" to "spin")))
        assertEquals("success", call("animateCamera"))
        assertNull(map.lastUpdate)
    }

    @Test
    fun upsertMarkerAddsThenUpdatesInPlace() {
        ready()
        // zIndex 2 and the anchor become floats, and defaultMarker with hue 120 gives a tinted
        // default icon.
        val cafe = mapOf("markerId" to "cafe", "position" to listOf(1, 2), "zIndex" to 2, "clickable" to true,
            "anchor" to listOf(0.5, 0.5), "icon" to mapOf("type" to "defaultMarker", "hue" to 120))
        assertEquals("success", call("upsertMarker", cafe))
        val marker = view.markers["cafe"]!!
        assertEquals(listOf(LatLng(1.0, 2.0), 2f, true, listOf(0.5f, 0.5f), 120f),
            listOf(marker.position, marker.zIndex, marker.options.clickable, marker.options.anchor, marker.options.icon!!.hue))
        // Encodes a 2 by 2 bitmap as PNG so the bytes icon has data to decode.
        val png = ByteArrayOutputStream()
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png)
        call("upsertMarker", mapOf("markerId" to "cafe", "position" to listOf(3, 4), "visible" to false,
            "icon" to mapOf("type" to "bytes", "bytes" to png.toByteArray())))
        // The same id updates the existing Marker in place; omitted fields fall back, so zIndex
        // returns to 0, and the map still holds just home and cafe.
        assertSame(marker, view.markers["cafe"])
        assertEquals(listOf(LatLng(3.0, 4.0), 0f, false), listOf(marker.position, marker.zIndex, marker.isVisible))
        assertNotNull(marker.options.icon!!.bitmap)
        assertEquals(2, map.markers.size)
    }

    @Test
    fun upsertMarkerWithoutIdOrPositionChangesNothing() {
        ready()
        // A marker lacking an id or a position is skipped, yet the call answers success.
        assertEquals("success", call("upsertMarker", mapOf("position" to listOf(1, 2))))
        assertEquals("success", call("upsertMarker", mapOf("markerId" to "cafe")))
        assertEquals(listOf("home"), view.markers.keys.toList())
    }

    @Test
    fun removeMarkerRemovesTheMarkerAndItsId() {
        ready()
        assertEquals("success", call("removeMarker", mapOf("markerId" to "home")))
        // Removal clears the marker from the view's map, from markerIds and from the map's own
        // list.
        assertTrue(view.markers.isEmpty() && view.markerIds.isEmpty() && map.markers.isEmpty())
    }

    @Test
    fun updateMapReplacesTheParamsAndANonMapResetsEverything() {
        ready()
        // updateMap takes its argument as the full parameters: what it omits returns to defaults,
        // so the compass is on, padding is 0 and the route polyline is gone.
        call("updateMap", mapOf("mapType" to 3, "markers" to listOf(mapOf("markerId" to "work", "position" to listOf(1, 2)))))
        assertEquals(3, map.mapType)
        assertTrue(map.uiSettings.isCompassEnabled)
        assertEquals(listOf(0, 0, 0, 0), map.padding)
        assertEquals(listOf("work"), view.markers.keys.toList())
        assertTrue(map.polylines.isEmpty())
        // An argument that is not a map counts as empty parameters: map type falls back to 1 and
        // every marker goes, still with success.
        assertEquals("success", call("updateMap", "nonsense"))
        assertEquals(1, map.mapType)
        assertTrue(map.markers.isEmpty() && view.markers.isEmpty())
    }

    @Test
    fun otherMethodsAreNotImplemented() {
        // Any method the view does not know gets notImplemented.
        assertEquals("notImplemented", call("map#spin"))
    }

    @Test
    fun mapEventsReachDart() {
        // The map#loaded entry asserted below comes from this map-ready step, not from the loaded
        // callback.
        ready()
        map.onClick!!.onMapClick(LatLng(1.0, 2.0))
        // The reason 1 is not forwarded; camera#onMoveStarted carries no arguments.
        map.onCameraMoveStarted!!.onCameraMoveStarted(1)
        // markerIds turns the map's id m0 into home for marker#onTap.
        map.onMarkerClick!!.onMarkerClick(map.markers.single())
        assertEquals(listOf("map#loaded null", "map#onTap {position=[1.0, 2.0]}", "camera#onMoveStarted null",
            "marker#onTap {markerId=home}"), engine.toDart)
    }
}
