package huawei.map

import com.huawei.hms.maps.HuaweiMap
import com.huawei.hms.maps.model.LatLng
import com.huawei.hms.maps.model.Marker

/**
 * Sends the map's events to Dart on the view's channel.
 */
class MapEventListener(val view: HuaweiMapView) : HuaweiMap.OnMapLoadedCallback,
    HuaweiMap.OnMapClickListener, HuaweiMap.OnCameraMoveStartedListener,
    HuaweiMap.OnMarkerClickListener {

    // Under the same guard as onMapReady: map#loaded is sent once, and never after dispose.
    override fun onMapLoaded() {
        if (!view.mapLoadedSent && !view.disposed) {
            view.mapLoadedSent = true
            view.channel.sendCall("map#loaded", null, null)
        }
    }

    override fun onMapClick(position: LatLng) {
        view.channel.sendCall("map#onTap", mapOf("position" to listOf(position.latitude, position.longitude)), null)
    }

    override fun onCameraMoveStarted(reason: Int) {
        view.channel.sendCall("camera#onMoveStarted", null, null)
    }

    // Returns false so that the map's own handling of the tap goes on.
    override fun onMarkerClick(marker: Marker): Boolean {
        view.markerIds[marker.id]?.let { view.channel.sendCall("marker#onTap", mapOf("markerId" to it), null) }
        return false
    }
}
