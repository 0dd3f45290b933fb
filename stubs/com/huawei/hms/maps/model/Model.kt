// Stand-in for Huawei Map Kit's model classes (not served here): the members this project calls,
// keeping what the calls set.
package com.huawei.hms.maps.model

import android.graphics.Bitmap
import com.huawei.hms.maps.HuaweiMap

/**
 * Values are kept as given in this stub, whereas Huawei Map Kit's LatLng clamps latitude to
 * -90..90 and wraps longitude into -180..180.
 */
data class LatLng(val latitude: Double, val longitude: Double)

data class LatLngBounds(val southwest: LatLng, val northeast: LatLng)

data class CameraPosition(val target: LatLng, val zoom: Float, val tilt: Float, val bearing: Float)

class BitmapDescriptor(val bitmap: Bitmap?, val hue: Float?)

object BitmapDescriptorFactory {
    fun fromBitmap(bitmap: Bitmap) = BitmapDescriptor(bitmap, null)
    fun defaultMarker(hue: Float) = BitmapDescriptor(null, hue)
}

class MarkerOptions {
    var position: LatLng? = null
    var zIndex = 0f
    var visible = true
    var clickable = false
    var anchor = listOf(0.5f, 1f)
    var icon: BitmapDescriptor? = null
    fun position(position: LatLng) = apply { this.position = position }
    fun zIndex(zIndex: Float) = apply { this.zIndex = zIndex }
    fun visible(visible: Boolean) = apply { this.visible = visible }
    fun clickable(clickable: Boolean) = apply { this.clickable = clickable }
    fun anchorMarker(u: Float, v: Float) = apply { anchor = listOf(u, v) }
    fun icon(icon: BitmapDescriptor) = apply { this.icon = icon }
}

class Marker(val id: String, val options: MarkerOptions, private val map: HuaweiMap) {
    var position = options.position
    var zIndex = options.zIndex
    var isVisible = options.visible
    fun setIcon(icon: BitmapDescriptor) { options.icon(icon) }
    fun remove() { map.markers.remove(this) }
}

class PolylineOptions {
    val points = mutableListOf<LatLng>()
    var color = 0
    var visible = true
    var zIndex = 0f
    var width = 10f
    fun addAll(points: Iterable<LatLng>) = apply { this.points += points }
    fun color(color: Int) = apply { this.color = color }
    fun visible(visible: Boolean) = apply { this.visible = visible }
    fun zIndex(zIndex: Float) = apply { this.zIndex = zIndex }
    fun width(width: Float) = apply { this.width = width }
}

class Polyline(val options: PolylineOptions, private val map: HuaweiMap) {
    fun remove() { map.polylines.remove(this) }
}
