/*
 * Stands in for MapLibre's android-sdk class Property (a plain stand-in so the app's code runs on
 * the JVM; no rendering): the line cap and join values the app names.
 */
package org.maplibre.android.style.layers

object Property {
    const val LINE_CAP_ROUND = "round"
    const val LINE_JOIN_ROUND = "round"
}
