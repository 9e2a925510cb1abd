/*
 * Stores one location as a Double longitude followed by a Double latitude.
 */
package org.garrero.app

data class GeoPoint(
    val lon: Double,
    val lat: Double,
)
