/*
 * Stores a longitude–latitude rectangle, and isSinglePoint is true only when both spans are zero.
 */
package org.garrero.app

data class GeoBounds(
    val minLon: Double,
    val minLat: Double,
    val maxLon: Double,
    val maxLat: Double,
) {
    val isSinglePoint: Boolean
        get() = minLon == maxLon && minLat == maxLat
}
