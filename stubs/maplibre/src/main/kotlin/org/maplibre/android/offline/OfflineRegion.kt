/*
 * Stands in for MapLibre's android-sdk class OfflineRegion (a plain stand-in so the app's code runs
 * on the JVM; no rendering; nothing is fetched). A region keeps its id, definition and metadata.
 * Set ACTIVE, it counts the tiles of its box over its zoom range (Web Mercator) and, on the main
 * looper, completes a tenth of them every 100 ms, reporting each step to its observer until all are
 * complete; a count over the manager's tile limit is reported instead. Status and delete answer on
 * the main thread.
 */
package org.maplibre.android.offline

import android.os.Handler
import android.os.Looper
import kotlin.math.max
import kotlin.math.min
import org.maplibre.android.WebMercator

class OfflineRegion internal constructor(
    private val manager: OfflineManager,
    val id: Long,
    val definition: OfflineTilePyramidRegionDefinition,
    val metadata: ByteArray,
) {
    private val handler = Handler(Looper.getMainLooper())
    private var observer: OfflineRegionObserver? = null
    private var downloadState = STATE_INACTIVE
    private var completedTiles = 0L
    private val requiredTiles = definition.bounds.let {
        WebMercator.tileCount(
            it.latitudeNorth, it.longitudeEast, it.latitudeSouth, it.longitudeWest,
            definition.minZoom, definition.maxZoom,
        )
    }
    private val step = Runnable { advance() }

    interface OfflineRegionObserver {
        fun onStatusChanged(status: OfflineRegionStatus)
        fun onError(error: OfflineRegionError)
        fun mapboxTileCountLimitExceeded(limit: Long)
    }

    interface OfflineRegionStatusCallback {
        fun onStatus(status: OfflineRegionStatus?)
        fun onError(error: String?)
    }

    interface OfflineRegionDeleteCallback {
        fun onDelete()
        fun onError(error: String)
    }

    fun setObserver(observer: OfflineRegionObserver?) {
        this.observer = observer
    }

    fun setDownloadState(state: Int) {
        downloadState = state
        handler.removeCallbacks(step)
        if (state != STATE_ACTIVE) return
        val limit = manager.tileCountLimit
        if (requiredTiles > limit) {
            handler.post { observer?.mapboxTileCountLimitExceeded(limit) }
        } else {
            handler.postDelayed(step, STEP_MS)
        }
    }

    fun getStatus(callback: OfflineRegionStatusCallback) {
        handler.post { callback.onStatus(status()) }
    }

    fun delete(callback: OfflineRegionDeleteCallback) {
        handler.removeCallbacks(step)
        downloadState = STATE_INACTIVE
        manager.remove(this)
        handler.post { callback.onDelete() }
    }

    private fun advance() {
        completedTiles = min(requiredTiles, completedTiles + max(1L, (requiredTiles + 9) / 10))
        observer?.onStatusChanged(status())
        if (downloadState == STATE_ACTIVE && completedTiles < requiredTiles) handler.postDelayed(step, STEP_MS)
    }

    private fun status() = OfflineRegionStatus(
        downloadState = downloadState,
        completedResourceCount = completedTiles,
        completedResourceSize = completedTiles * TILE_BYTES,
        completedTileCount = completedTiles,
        requiredResourceCount = requiredTiles,
        isRequiredResourceCountPrecise = true,
    )

    companion object {
        const val STATE_INACTIVE = 0
        const val STATE_ACTIVE = 1
        private const val STEP_MS = 100L
        /** The size the stand-in counts for each stored tile. */
        private const val TILE_BYTES = 10_000L
    }
}
