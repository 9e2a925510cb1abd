/*
 * Web Mercator math for the MapLibre stand-in (no MapLibre class of its own): world pixels for
 * 512-px tiles at a zoom, screen points from the camera, metres per pixel, and tile counts over a
 * box and a zoom range. The camera, projection, queries and offline regions share it.
 */
package org.maplibre.android

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

internal object WebMercator {
    const val TILE_SIZE = 512.0
    private const val EARTH_RADIUS_METERS = 6_378_137.0
    private const val MAX_LATITUDE = 85.051128779806604

    fun worldSize(zoom: Double): Double = TILE_SIZE * 2.0.pow(zoom)

    /** 0..1 from west (-180) to east (180). */
    fun x(longitude: Double): Double = (longitude + 180.0) / 360.0

    /** 0..1 from north to south. */
    fun y(latitude: Double): Double {
        val phi = Math.toRadians(latitude.coerceIn(-MAX_LATITUDE, MAX_LATITUDE))
        return (1.0 - ln(tan(phi) + 1.0 / cos(phi)) / PI) / 2.0
    }

    fun longitude(x: Double): Double = x * 360.0 - 180.0

    fun latitude(y: Double): Double = Math.toDegrees(Math.atan(Math.sinh(PI * (1.0 - 2.0 * y))))

    fun metersPerPixel(latitude: Double, zoom: Double): Double =
        cos(Math.toRadians(latitude)) * 2.0 * PI * EARTH_RADIUS_METERS / worldSize(zoom)

    /** Tiles covering the box at each whole zoom from minZoom to maxZoom, both included. */
    fun tileCount(north: Double, east: Double, south: Double, west: Double, minZoom: Double, maxZoom: Double): Long {
        var total = 0L
        for (z in floor(minZoom).toInt()..floor(maxZoom).toInt()) {
            val n = 1 shl z
            fun index(fraction: Double) = floor(fraction * n).toInt().coerceIn(0, n - 1)
            val columns = index(x(east)) - index(x(west)) + 1
            val rows = index(y(south)) - index(y(north)) + 1
            total += columns.toLong() * rows.toLong()
        }
        return total
    }
}
