/*
 * Stands in for MapLibre's android-sdk class CameraUpdateFactory (a plain stand-in so the app's
 * code runs on the JVM; no rendering): a new centre, a centre and zoom, or the zoom and centre that
 * fit a box into the view with padding (Web Mercator, 512-px tiles).
 */
package org.maplibre.android.camera

import kotlin.math.log2
import kotlin.math.min
import org.maplibre.android.WebMercator
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLng(latLng: LatLng): CameraUpdate =
        CameraUpdate { current, _, _ -> CameraPosition(latLng, current.zoom) }

    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double): CameraUpdate =
        CameraUpdate { _, _, _ -> CameraPosition(latLng, zoom) }

    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int): CameraUpdate =
        CameraUpdate { _, widthPx, heightPx ->
            val west = WebMercator.x(bounds.longitudeWest)
            val east = WebMercator.x(bounds.longitudeEast)
            val north = WebMercator.y(bounds.latitudeNorth)
            val south = WebMercator.y(bounds.latitudeSouth)
            // The zoom at which the box's larger side, in world pixels, fills the padded view.
            val zoomX = log2((widthPx - 2.0 * padding).coerceAtLeast(1.0) / (WebMercator.TILE_SIZE * (east - west)))
            val zoomY = log2((heightPx - 2.0 * padding).coerceAtLeast(1.0) / (WebMercator.TILE_SIZE * (south - north)))
            val center = LatLng(
                WebMercator.latitude((north + south) / 2.0),
                WebMercator.longitude((west + east) / 2.0),
            )
            CameraPosition(center, min(zoomX, zoomY).coerceIn(0.0, 25.5))
        }
}
