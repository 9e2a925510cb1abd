/*
 * Stands in for MapLibre's android-sdk class LatLngBounds (a plain stand-in so the app's code runs
 * on the JVM; no rendering): the box around the points given to its Builder.
 */
package org.maplibre.android.geometry

class LatLngBounds private constructor(
    val latitudeNorth: Double,
    val longitudeEast: Double,
    val latitudeSouth: Double,
    val longitudeWest: Double,
) {
    class Builder {
        private val points = mutableListOf<LatLng>()

        fun include(latLng: LatLng): Builder = apply { points += latLng }

        fun build(): LatLngBounds = LatLngBounds(
            latitudeNorth = points.maxOf { it.latitude },
            longitudeEast = points.maxOf { it.longitude },
            latitudeSouth = points.minOf { it.latitude },
            longitudeWest = points.minOf { it.longitude },
        )
    }
}
