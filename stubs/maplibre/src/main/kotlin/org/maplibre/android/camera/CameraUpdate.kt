/*
 * Stands in for MapLibre's android-sdk interface CameraUpdate (a plain stand-in so the app's code
 * runs on the JVM; no rendering): a camera change that the map resolves against its current
 * camera and view size.
 */
package org.maplibre.android.camera

fun interface CameraUpdate {
    fun resolve(current: CameraPosition, widthPx: Int, heightPx: Int): CameraPosition
}
