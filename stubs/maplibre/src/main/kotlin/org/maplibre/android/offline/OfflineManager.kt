/*
 * Stands in for MapLibre's android-sdk class OfflineManager (a plain stand-in so the app's code
 * runs on the JVM; no rendering; no database). One manager per process keeps the offline regions
 * in memory with their definition and metadata; listing, creating and packing answer on the main
 * thread. The tile count limit, once set, applies to regions set to download.
 */
package org.maplibre.android.offline

import android.content.Context
import android.os.Handler
import android.os.Looper

class OfflineManager private constructor() {
    private val handler = Handler(Looper.getMainLooper())
    private val regions = mutableListOf<OfflineRegion>()
    private var nextRegionId = 1L
    internal var tileCountLimit = Long.MAX_VALUE
        private set

    interface ListOfflineRegionsCallback {
        fun onList(offlineRegions: Array<out OfflineRegion>?)
        fun onError(error: String)
    }

    interface CreateOfflineRegionCallback {
        fun onCreate(offlineRegion: OfflineRegion)
        fun onError(error: String)
    }

    interface FileSourceCallback {
        fun onSuccess()
        fun onError(message: String)
    }

    fun setOfflineMapboxTileCountLimit(limit: Long) {
        tileCountLimit = limit
    }

    fun listOfflineRegions(callback: ListOfflineRegionsCallback) {
        handler.post { callback.onList(synchronized(regions) { regions.toTypedArray() }) }
    }

    fun createOfflineRegion(
        definition: OfflineTilePyramidRegionDefinition,
        metadata: ByteArray,
        callback: CreateOfflineRegionCallback,
    ) {
        handler.post {
            val region = synchronized(regions) {
                OfflineRegion(this, nextRegionId++, definition, metadata).also { regions += it }
            }
            callback.onCreate(region)
        }
    }

    fun packDatabase(callback: FileSourceCallback?) {
        handler.post { callback?.onSuccess() }
    }

    internal fun remove(region: OfflineRegion) {
        synchronized(regions) { regions -= region }
    }

    companion object {
        private var instance: OfflineManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): OfflineManager = instance ?: OfflineManager().also { instance = it }
    }
}
