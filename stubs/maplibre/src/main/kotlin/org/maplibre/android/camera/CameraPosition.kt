/*
 * Stands in for MapLibre's android-sdk class CameraPosition (a plain stand-in so the app's code
 * runs on the JVM; no rendering): the map's centre and zoom.
 */
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

class CameraPosition internal constructor(val target: LatLng?, val zoom: Double)
