// Stand-in for Huawei Map Kit (not served here; a map renderer and service): the members this project
// calls, keeping the state that the calls set so that a run can read what the project's code did.
// Nothing is drawn; a bounds update centres the camera on the bounds and keeps its padding.
package com.huawei.hms.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.huawei.hms.maps.model.CameraPosition
import com.huawei.hms.maps.model.LatLng
import com.huawei.hms.maps.model.LatLngBounds
import com.huawei.hms.maps.model.Marker
import com.huawei.hms.maps.model.MarkerOptions
import com.huawei.hms.maps.model.Polyline
import com.huawei.hms.maps.model.PolylineOptions

class HuaweiMapOptions {
    var camera: CameraPosition? = null
    var mapType = HuaweiMap.MAP_TYPE_NORMAL
    fun camera(camera: CameraPosition) = apply { this.camera = camera }
    fun mapType(mapType: Int) = apply { this.mapType = mapType }
}

fun interface OnMapReadyCallback {
    fun onMapReady(map: HuaweiMap)
}

/** Records its lifecycle calls in order; hands its map over later on the main looper. */
class MapView(context: Context, val options: HuaweiMapOptions) : FrameLayout(context) {
    val calls = mutableListOf<String>()
    val map = HuaweiMap(options)
    fun onCreate(state: Bundle?) { calls += "create" }
    fun onStart() { calls += "start" }
    fun onResume() { calls += "resume" }
    fun onPause() { calls += "pause" }
    fun onStop() { calls += "stop" }
    fun onDestroy() { calls += "destroy" }
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }
}

class HuaweiMap(options: HuaweiMapOptions) {
    var cameraPosition = options.camera ?: CameraPosition(LatLng(0.0, 0.0), 0f, 0f, 0f)
    var lastUpdate: CameraUpdate? = null
    var mapType = options.mapType
    var isBuildingsEnabled = true
    var isMyLocationEnabled = false
    val uiSettings = UiSettings()
    var padding = listOf(0, 0, 0, 0)
    val markers = mutableListOf<Marker>()
    val polylines = mutableListOf<Polyline>()
    var onLoaded: OnMapLoadedCallback? = null
    var onClick: OnMapClickListener? = null
    var onCameraMoveStarted: OnCameraMoveStartedListener? = null
    var onMarkerClick: OnMarkerClickListener? = null
    private var nextId = 0

    fun setOnMapLoadedCallback(callback: OnMapLoadedCallback?) { onLoaded = callback }
    fun setOnMapClickListener(listener: OnMapClickListener?) { onClick = listener }
    fun setOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener?) { onCameraMoveStarted = listener }
    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) { onMarkerClick = listener }

    fun setPadding(left: Int, top: Int, right: Int, bottom: Int) { padding = listOf(left, top, right, bottom) }

    /**
     * The camera moves at once in this stub, with no animation; Huawei Map Kit animates the move
     * over time, so the camera reaches the new position only after the call returns.
     */
    fun animateCamera(update: CameraUpdate) {
        lastUpdate = update
        cameraPosition = update.move(cameraPosition)
    }

    fun addMarker(options: MarkerOptions) = Marker("m${nextId++}", options, this).also { markers += it }

    fun addPolyline(options: PolylineOptions) = Polyline(options, this).also { polylines += it }

    fun interface OnMapLoadedCallback { fun onMapLoaded() }
    fun interface OnMapClickListener { fun onMapClick(position: LatLng) }
    fun interface OnCameraMoveStartedListener { fun onCameraMoveStarted(reason: Int) }
    fun interface OnMarkerClickListener { fun onMarkerClick(marker: Marker): Boolean }

    companion object {
        const val MAP_TYPE_NORMAL = 1
    }
}

class UiSettings {
    var isCompassEnabled = true
    var isMapToolbarEnabled = true
    var isMyLocationButtonEnabled = true
    var isRotateGesturesEnabled = true
    var isTiltGesturesEnabled = true
    var isZoomControlsEnabled = true
}

class CameraUpdate(val padding: Int, val move: (CameraPosition) -> CameraPosition)

object CameraUpdateFactory {
    fun zoomIn() = CameraUpdate(0) { it.copy(zoom = it.zoom + 1) }
    fun zoomOut() = CameraUpdate(0) { it.copy(zoom = it.zoom - 1) }
    fun newCameraPosition(camera: CameraPosition) = CameraUpdate(0) { camera }
    /**
     * Zoom, tilt and bearing are kept in this stub; Huawei Map Kit instead chooses the zoom at
     * which the bounds fit the map view within the padding.
     */
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate(padding) {
        val (sw, ne) = bounds
        it.copy(target = LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2))
    }
}
