/*
 * Stands in for MapLibre's android-sdk class OfflineTilePyramidRegionDefinition (a plain stand-in
 * so the app's code runs on the JVM; no rendering): a style, a box and a zoom range to store.
 */
package org.maplibre.android.offline

import org.maplibre.android.geometry.LatLngBounds

class OfflineTilePyramidRegionDefinition(
    val styleURL: String,
    val bounds: LatLngBounds,
    val minZoom: Double,
    val maxZoom: Double,
    val pixelRatio: Float,
    val includeIdeographs: Boolean,
)
