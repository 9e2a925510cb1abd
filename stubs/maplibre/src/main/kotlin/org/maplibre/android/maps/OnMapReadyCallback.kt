/*
 * Stands in for MapLibre's android-sdk interface OnMapReadyCallback (a plain stand-in so the app's
 * code runs on the JVM; no rendering): MapView.getMapAsync calls it on the main thread.
 */
package org.maplibre.android.maps

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}
