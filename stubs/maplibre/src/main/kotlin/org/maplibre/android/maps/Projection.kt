/*
 * Stands in for MapLibre's android-sdk class Projection (a plain stand-in so the app's code runs
 * on the JVM; no rendering): Web Mercator between the map's camera (centre, zoom, 512-px tiles)
 * and the view's pixels.
 */
package org.maplibre.android.maps

import android.graphics.PointF
import org.maplibre.android.WebMercator
import org.maplibre.android.geometry.LatLng

class Projection internal constructor(private val map: MapLibreMap) {
    fun toScreenLocation(latLng: LatLng): PointF {
        val camera = map.cameraPosition
        val center = camera.target ?: LatLng(0.0, 0.0)
        val world = WebMercator.worldSize(camera.zoom)
        return PointF(
            ((WebMercator.x(latLng.longitude) - WebMercator.x(center.longitude)) * world + map.widthPx / 2.0).toFloat(),
            ((WebMercator.y(latLng.latitude) - WebMercator.y(center.latitude)) * world + map.heightPx / 2.0).toFloat(),
        )
    }

    fun getMetersPerPixelAtLatitude(latitude: Double): Double =
        WebMercator.metersPerPixel(latitude, map.cameraPosition.zoom)

    internal fun fromScreenLocation(point: PointF): LatLng {
        val camera = map.cameraPosition
        val center = camera.target ?: LatLng(0.0, 0.0)
        val world = WebMercator.worldSize(camera.zoom)
        return LatLng(
            WebMercator.latitude(WebMercator.y(center.latitude) + (point.y - map.heightPx / 2.0) / world),
            WebMercator.longitude(WebMercator.x(center.longitude) + (point.x - map.widthPx / 2.0) / world),
        )
    }
}
