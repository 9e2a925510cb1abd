/*
 * Stands in for MapLibre's android-sdk class MapLibre (a plain stand-in so the app's code runs on
 * the JVM; no rendering): getInstance keeps one object per process and loads no native library.
 */
package org.maplibre.android

import android.content.Context

class MapLibre private constructor(val context: Context) {
    companion object {
        private var instance: MapLibre? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MapLibre =
            instance ?: MapLibre(context.applicationContext ?: context).also { instance = it }
    }
}
