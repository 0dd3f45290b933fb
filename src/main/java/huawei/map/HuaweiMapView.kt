/*
 * Hosts a native map view as a Flutter platform view and bridges it to Dart over a channel for
 * each view. Construction builds the MapView from the creation parameters, drives its create,
 * start and resume callbacks from the supplied LifecycleRegistry, and requests the map
 * asynchronously. onMapReady then stores the map, installs event listeners, applies options and
 * releases callers waiting for readiness. Channel calls move the camera and add, update or remove
 * markers, keeping two maps between Dart ids and native markers in step. Boolean flags record
 * which MapView callbacks are in effect, so lifecycle events, dispose and destroy can arrive in
 * any order without repeating a callback.
 */
package huawei.map

import android.content.Context
import android.graphics.BitmapFactory
import android.view.View
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import calls.ChannelCall
import channels.CallChannel
import com.huawei.hms.maps.CameraUpdateFactory
import com.huawei.hms.maps.HuaweiMap
import com.huawei.hms.maps.HuaweiMapOptions
import com.huawei.hms.maps.MapView
import com.huawei.hms.maps.OnMapReadyCallback
import com.huawei.hms.maps.model.BitmapDescriptor
import com.huawei.hms.maps.model.BitmapDescriptorFactory
import com.huawei.hms.maps.model.CameraPosition
import com.huawei.hms.maps.model.LatLng
import com.huawei.hms.maps.model.LatLngBounds
import com.huawei.hms.maps.model.Marker
import com.huawei.hms.maps.model.MarkerOptions
import com.huawei.hms.maps.model.Polyline
import com.huawei.hms.maps.model.PolylineOptions
import com.selrovel.client.FlutterHostActivity
import handlers.MethodHandler
import io.flutter.plugin.platform.PlatformView
import messaging.Messenger
import results.MethodResult

/**
 * The view observes the registry from construction until dispose. creationParams is replaced as a
 * whole by updateMap and read again by applyMapOptions.
 */
class HuaweiMapView(
    context: Context,
    activity: FlutterHostActivity,
    messenger: Messenger,
    val lifecycle: LifecycleRegistry,
    viewId: Int,
    var creationParams: Map<String, Any?>
) : PlatformView, MethodHandler, OnMapReadyCallback, DefaultLifecycleObserver {

    val mapView: MapView
    /**
     * Converts logical pixels from Dart to physical pixels. At density 3.0, a left padding of 16
     * becomes 48 and a polyline width of 2 becomes 6.
     */
    val density: Float = context.resources.displayMetrics.density
    /**
     * Including viewId gives each platform view its own channel, so view 7 listens on
     * native_huawei_map_7.
     */
    val channel: CallChannel =
        CallChannel(messenger, "native_huawei_map_$viewId")

    /**
     * Stays null until onMapReady. Calls that need the map check it and otherwise answer without
     * acting.
     */
    var huaweiMap: HuaweiMap? = null
    /**
     * These are waitUntilReady results received before onMapReady. They are completed there, or
     * failed by dispose, and then cleared.
     */
    val pendingResults = mutableListOf<MethodResult>()
    val markers = mutableMapOf<String, Marker>() // markerId -> Marker
    /**
     * Updated together with markers in upsertMarker, removeMarker and applyMapOptions, so each
     * native id resolves back to one Dart id.
     */
    val markerIds = mutableMapOf<String, String>() // native marker id -> Dart markerId
    val polylines = mutableMapOf<String, Polyline>() // polylineId -> Polyline

    /**
     * Ensures map#loaded is sent at most once for each view.
     */
    var mapLoadedSent = false
    var disposed = false

    /**
     * mapCreated holds from onCreate until onDestroy, started from onStart until onStop, and
     * resumed from onResume until onPause. Every forwarding path checks these flags before calling
     * the MapView.
     */
    var started = false
    var resumed = false
    var mapCreated = false

    init {
        val initialCam = parseCameraPosition(creationParams["initialCameraPosition"])
        // Falls back to the normal type when the value is absent or not numeric. A Dart int
        // arrives as a Number and is narrowed with toInt.
        val mapType = (creationParams["mapType"] as? Number)?.toInt() ?: HuaweiMap.MAP_TYPE_NORMAL

        val options = HuaweiMapOptions().apply {
            if (initialCam != null) camera(initialCam)
            mapType(mapType)
        }

        // Options are fixed here, so a later mapType change takes effect only through
        // applyMapOptions on the ready map.
        mapView = MapView(activity, options)

        // Registered before the map exists. Early calls are answered by the null-map branches of
        // onMethodCall.
        channel.setCallHandler(this)
        // Tie native map lifecycle to the PlatformView lifecycle
        lifecycle.addObserver(this)

        // addObserver replays lifecycle events up to the registry's current state synchronously.
        // onStart or onResume may therefore already have created and started the MapView through
        // startMapView, and this guard keeps onCreate from running twice.
        if (!mapCreated) {
            mapView.onCreate(null)
            mapCreated = true
        }

        // If already resumed, make sure we forward resume too.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            // Forwards start and resume directly. The flags turn each step into a no-op when the
            // replayed events have already done it.
            startMapView()
        }
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            startMapView()
            if (!resumed) {
                mapView.onResume()
                resumed = true
            }
        }

        // The map is delivered to onMapReady. Until then huaweiMap stays null and readiness
        // waiters collect in pendingResults.
        mapView.getMapAsync(this)
    }

    override fun getView(): View = mapView

    /**
     * Repeated calls return at once because of disposed. It detaches from the channel and
     * lifecycle before releasing the MapView, so no further calls or events reach a destroyed
     * view, and then fails the waiters.
     */
    override fun dispose() {
        if (disposed) return
        disposed = true

        channel.setCallHandler(null)
        lifecycle.removeObserver(this)

        releaseMapView()

        // The map will never be ready for these waiters.
        pendingResults.forEach { it.error("disposed", "The map view was disposed before it was ready", null) }
        pendingResults.clear()
    }

    /**
     * Releases the MapView without detaching. Because releaseMapView checks mapCreated, a later
     * dispose skips the native teardown.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        releaseMapView()
    }

    /**
     * Every branch completes result once, except waitUntilReady before the map exists, which parks
     * it in pendingResults.
     */
    override fun onMethodCall(call: ChannelCall, result: MethodResult) {
        when (call.method) {
            "waitUntilReady" -> {
                if (huaweiMap != null) {
                    result.success(null)
                } else {
                    pendingResults.add(result)
                }
            }
            "animateCamera" -> {
                val map = huaweiMap
                // Camera moves requested before the map is ready are dropped, not queued, yet
                // still reported as success.
                if (map == null) {
                    result.success(null)
                    return
                } else {
                    val args = call.asMap()
                    // A missing or unknown type falls through to the success below with no camera
                    // change.
                    when (args["type"] as? String) {
                        "zoomIn" -> {
                            map.animateCamera(CameraUpdateFactory.zoomIn())
                        }
                        "zoomOut" -> {
                            map.animateCamera(CameraUpdateFactory.zoomOut())
                        }
                        "newCameraPosition" -> {
                            val camera = parseCameraPosition(args["cameraPosition"])
                            if (camera != null) {
                                map.animateCamera(CameraUpdateFactory.newCameraPosition(camera))
                            }
                        }
                        "newLatLngBounds" -> {
                            val boundsMap = args.asMap("bounds")
                            val sw = parseLatLng(boundsMap["southwest"])
                            // Northeast is parsed only if southwest parsed. Southwest [1.0, 2.0]
                            // with northeast [3.0, 4.0] gives bounds spanning latitudes 1 to 3.
                            val ne = if (sw != null) parseLatLng(boundsMap["northeast"]) else null
                            val bounds = if (sw != null && ne != null) LatLngBounds(sw, ne) else null
                            // Padding is passed as given here, while applyMapOptions scales its
                            // padding by density.
                            val padding = (args["padding"] as? Number)?.toInt() ?: 0
                            if (bounds != null) {
                                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding))
                            }
                        }
                    }
                    result.success(null)
                }
            }
            "upsertMarker" -> {
                val args = call.asMap()
                val map = huaweiMap
                if (map != null) {
                    // A missing id or position ends the call with success and no marker change.
                    val dartId = args["markerId"] as? String ?: run { result.success(null); return }
                    val position = parseLatLng(args["position"]) ?: run { result.success(null); return }
                    // An existing marker is updated in place, so its native id and its markerIds
                    // entry stay valid. Clickable and anchor apply only when a marker is created.
                    val existing = markers[dartId]
                    if (existing != null) {
                        existing.position = position
                        // An absent zIndex or visible resets to 0 and true, while an absent icon
                        // keeps the current one.
                        existing.zIndex = (args["zIndex"] as? Number)?.toFloat() ?: 0f
                        existing.isVisible = args["visible"] as? Boolean ?: true
                        parseIcon(args["icon"])?.let { existing.setIcon(it) }
                    } else {
                        val options = MarkerOptions().apply {
                            position(position)
                            zIndex((args["zIndex"] as? Number)?.toFloat() ?: 0f)
                            visible(args["visible"] as? Boolean ?: true)
                            clickable(args["clickable"] as? Boolean ?: false)
                            val anchor = args["anchor"] as? List<*>
                            if (anchor?.size == 2) {
                                anchorMarker(
                                    (anchor[0] as Number).toFloat(),
                                    (anchor[1] as Number).toFloat()
                                )
                            }
                            parseIcon(args["icon"])?.let { icon(it) }
                        }
                        // Both indexes are written so the new native id maps back to dartId.
                        val marker = map.addMarker(options)
                        markers[dartId] = marker
                        markerIds[marker.id] = dartId
                    }
                }
                // Also reached when the map is not ready. The marker is then not recorded, and it
                // appears only if a later markers list in applyMapOptions contains it.
                result.success(null)
            }
            "removeMarker" -> {
                val args = call.asMap()
                val dartId = args["markerId"] as? String
                if (dartId != null) {
                    // Only a known id removes anything. An unknown id still succeeds.
                    markers.remove(dartId)?.also {
                        markerIds.remove(it.id)
                        it.remove()
                    }
                }
                result.success(null)
            }
            "updateMap" -> {
                // The arguments replace all creation parameters, so keys left out of this call
                // revert to the defaults in applyMapOptions. Arguments that are not a map become
                // an empty map.
                creationParams = call.arguments as? Map<String, Any?> ?: emptyMap()
                // Before the map is ready this only stores the parameters, and onMapReady applies
                // them.
                applyMapOptions()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Listeners and options are in place before the waiters are released, so Dart code resuming
     * from waitUntilReady sees a configured map.
     */
    override fun onMapReady(map: HuaweiMap) {
        huaweiMap = map

        map.setOnMapLoadedCallback(MapEventListener(this))
        map.setOnMapClickListener(MapEventListener(this))
        map.setOnCameraMoveStartedListener(MapEventListener(this))
        map.setOnMarkerClickListener(MapEventListener(this))

        applyMapOptions()

        if (pendingResults.isNotEmpty()) {
            pendingResults.forEach { it.success(null) }
            pendingResults.clear()
        }

        // Checking disposed stops map#loaded from being sent when the map arrives after dispose.
        if (!mapLoadedSent && !disposed) {
            mapLoadedSent = true
            channel.sendCall("map#loaded", null, null)
        }
    }

    // ----- DefaultLifecycleObserver (PlatformView lifecycle) -----
    override fun onStart(owner: LifecycleOwner) {
        startMapView()
    }

    override fun onResume(owner: LifecycleOwner) {
        startMapView()
        if (!resumed) {
            mapView.onResume()
            resumed = true
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        if (resumed) {
            mapView.onPause()
            resumed = false
        }
    }

    /**
     * Pauses first if still resumed, so the MapView sees pause before stop even when no pause
     * event came.
     */
    override fun onStop(owner: LifecycleOwner) {
        if (resumed) {
            mapView.onPause()
            resumed = false
        }
        if (started) {
            mapView.onStop()
            started = false
        }
    }

    // ----- Internal helpers -----
    fun startMapView() {
        // Creating on demand means a start after releaseMapView re-creates the MapView before
        // onStart.
        if (!mapCreated) {
            mapView.onCreate(null)
            mapCreated = true
        }
        if (!started) {
            mapView.onStart()
            started = true
        }
    }

    fun releaseMapView() {
        // Returning early when already released means onDestroy followed by dispose destroys the
        // MapView only once.
        if (!mapCreated) return

        // Pause -> stop -> destroy
        if (resumed) {
            mapView.onPause()
            resumed = false
        }
        if (started) {
            mapView.onStop()
            started = false
        }
        // Clearing mapCreated lets startMapView re-create the view if the lifecycle starts again.
        mapView.onDestroy()
        mapCreated = false
    }

    fun applyMapOptions() {
        // Does nothing before onMapReady, which calls this method itself.
        val map = huaweiMap ?: return
        // Missing options become an empty map, so each setting falls back to the default written
        // beside it.
        val options = creationParams.asMap("options")

        val mapType = (creationParams["mapType"] as? Number)?.toInt() ?: HuaweiMap.MAP_TYPE_NORMAL
        map.mapType = mapType

        map.isBuildingsEnabled = options.optBoolean("buildingsEnabled", true)
        map.isMyLocationEnabled = options.optBoolean("myLocationEnabled", false)

        map.uiSettings.isCompassEnabled = options.optBoolean("compassEnabled", true)
        map.uiSettings.isMapToolbarEnabled = options.optBoolean("mapToolbarEnabled", false)
        map.uiSettings.isMyLocationButtonEnabled =
            options.optBoolean("myLocationButtonEnabled", false)

        map.uiSettings.isRotateGesturesEnabled = options.optBoolean("rotateGesturesEnabled", true)
        map.uiSettings.isTiltGesturesEnabled = options.optBoolean("tiltGesturesEnabled", true)
        map.uiSettings.isZoomControlsEnabled = options.optBoolean("zoomControlsEnabled", false)

        // Sides are logical pixels, scaled by density and truncated. At density 2.75 a top of 10.0
        // gives 27.
        val padding = creationParams.asMap("padding")
        map.setPadding(
            (padding.optDouble("left") * density).toInt(),
            (padding.optDouble("top") * density).toInt(),
            (padding.optDouble("right") * density).toInt(),
            (padding.optDouble("bottom") * density).toInt()
        )

        // Markers
        val markerList = creationParams["markers"] as? List<Map<String, Any?>> ?: emptyList()

        // All markers, including ones added by upsertMarker, are removed and rebuilt from the
        // list. Upserted markers missing from creationParams disappear, and every marker gets a
        // new native id.
        markers.values.forEach { it.remove() }
        markers.clear()
        markerIds.clear()
        markerList.forEach { markerParams ->
            val dartId = markerParams["markerId"] as? String ?: return@forEach
            // Entries without a string id or a parseable position are skipped.
            val position = parseLatLng(markerParams["position"]) ?: return@forEach

            val markerOptions = MarkerOptions().apply {
                position(position)
                zIndex((markerParams["zIndex"] as? Number)?.toFloat() ?: 0f)
                visible(markerParams["visible"] as? Boolean ?: true)
                clickable(markerParams["clickable"] as? Boolean ?: false)

                val anchor = markerParams["anchor"] as? List<*>
                if (anchor?.size == 2) {
                    anchorMarker(
                        (anchor[0] as Number).toFloat(),
                        (anchor[1] as Number).toFloat()
                    )
                }

                parseIcon(markerParams["icon"])?.let { icon(it) }
            }

            val marker = map.addMarker(markerOptions)
            markers[dartId] = marker
            markerIds[marker.id] = dartId
        }

        // Polylines
        val polylineList = creationParams["polylines"] as? List<Map<String, Any?>> ?: emptyList()

        // Polylines are rebuilt from the list the same way, replacing all earlier ones.
        polylines.values.forEach { it.remove() }
        polylines.clear()

        polylineList.forEach { polyParams ->
            val dartId = polyParams["polylineId"] as? String ?: return@forEach

            val points = (polyParams["points"] as? List<*>)
                ?.mapNotNull { parseLatLng(it) }
                ?: emptyList()

            // A polyline needs at least one parseable point. Entries whose points all fail to
            // parse are skipped.
            if (points.isEmpty()) return@forEach

            val opts = PolylineOptions().apply {
                addAll(points)
                // The color is an ARGB int. When it is absent, 0 is used, which is fully
                // transparent.
                color((polyParams["color"] as? Number)?.toInt() ?: 0)
                visible(polyParams["visible"] as? Boolean ?: true)
                zIndex((polyParams["zIndex"] as? Number)?.toFloat() ?: 0f)
                // Width is in logical pixels times density. An absent width is 1, which draws 3
                // pixels wide at density 3.0.
                width(((polyParams["width"] as? Number)?.toFloat() ?: 1f) * density)
            }

            polylines[dartId] = map.addPolyline(opts)
        }
    }

    companion object {
        /**
         * Missing or non-map values become an empty map, so callers can chain lookups without null
         * checks.
         */
        fun Map<String, Any?>.asMap(key: String): Map<String, Any?> {
            return (this[key] as? Map<String, Any?>) ?: emptyMap()
        }

        fun Map<String, Any?>.optBoolean(key: String, default: Boolean): Boolean {
            return (this[key] as? Boolean) ?: default
        }

        /**
         * Missing or non-numeric values read as 0.0, so an absent padding side becomes 0.
         */
        fun Map<String, Any?>.optDouble(key: String): Double {
            return (this[key] as? Number)?.toDouble() ?: 0.0
        }

        fun ChannelCall.asMap(): Map<String, Any?> =
            (this.arguments as? Map<String, Any?>) ?: emptyMap()

        /**
         * Expects [latitude, longitude]. Extra elements are ignored, and lists with fewer than two
         * elements give null.
         */
        fun parseLatLng(value: Any?): LatLng? {
            val list = (value as? List<*>) ?: return null
            if (list.size < 2) return null
            return LatLng((list[0] as Number).toDouble(), (list[1] as Number).toDouble())
        }

        /**
         * Target is required. Zoom defaults to 14 and tilt and bearing to 0, so {target: [48.8,
         * 2.3]} gives zoom 14, facing north, with no tilt.
         */
        fun parseCameraPosition(value: Any?): CameraPosition? {
            val map = (value as? Map<String, Any?>) ?: return null
            val target = parseLatLng(map["target"]) ?: return null
            val zoom = (map["zoom"] as? Number)?.toFloat() ?: 14f
            val tilt = (map["tilt"] as? Number)?.toFloat() ?: 0f
            val bearing = (map["bearing"] as? Number)?.toFloat() ?: 0f
            return CameraPosition(target, zoom, tilt, bearing)
        }

        /**
         * Accepts encoded image bytes decoded by BitmapFactory, or the default marker with a hue
         * that is 0 when absent. Any other type, or bytes that fail to decode, yield null, so
         * callers keep or omit the icon.
         */
        fun parseIcon(value: Any?): BitmapDescriptor? {
            val iconParams = value as? Map<String, Any?> ?: return null
            return when (iconParams["type"] as? String) {
                "bytes" -> (iconParams["bytes"] as? ByteArray)
                    ?.let { bytes -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
                    ?.let { BitmapDescriptorFactory.fromBitmap(it) }
                "defaultMarker" -> BitmapDescriptorFactory.defaultMarker((iconParams["hue"] as? Number)?.toFloat() ?: 0f)
                else -> null
            }
        }
    }
}
