/*
 * Stands in for MapLibre's android-sdk class LatLng (a plain stand-in so the app's code runs on the
 * JVM; no rendering): a latitude and longitude in degrees.
 */
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)
