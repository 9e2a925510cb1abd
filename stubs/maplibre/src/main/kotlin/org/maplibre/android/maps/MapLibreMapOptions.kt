/*
 * Stands in for MapLibre's android-sdk class MapLibreMapOptions (a plain stand-in so the app's
 * code runs on the JVM; no rendering): it keeps the texture-mode flag and changes nothing else.
 */
package org.maplibre.android.maps

import android.content.Context

class MapLibreMapOptions private constructor() {
    var textureMode: Boolean = false
        private set

    fun textureMode(textureMode: Boolean): MapLibreMapOptions = apply { this.textureMode = textureMode }

    companion object {
        @JvmStatic
        fun createFromAttributes(context: Context): MapLibreMapOptions = MapLibreMapOptions()
    }
}
