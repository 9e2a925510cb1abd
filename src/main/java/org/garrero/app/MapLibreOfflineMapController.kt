package org.garrero.app

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionError
import org.maplibre.android.offline.OfflineRegionStatus
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition

/**
 * Offline-map controller backed by MapLibre Android's `OfflineManager`.
 *
 * Regions already stored by MapLibre are picked up again on construction. Region metadata is
 * stored in [OfflineRegion.metadata].
 */
class MapLibreOfflineMapController(context: Context) : OfflineMapController {

    /**
     * Only the application context is kept, so the controller holds no reference to a
     * shorter-lived context passed in. It is used for string lookups, the display density and the
     * network check.
     */
    private val appContext = context.applicationContext
    /**
     * The count limit set here is the threshold that triggers `mapboxTileCountLimitExceeded` in
     * `observeRegion`, which turns it into a TILE_LIMIT error.
     */
    private val offlineManager = OfflineManager.getInstance(appContext).apply {
        // Upper bound on the number of tiles MapLibre will fetch for an offline region.
        setOfflineMapboxTileCountLimit(OPEN_FREE_MAP_MAX_TILES.toLong())
    }

    /**
     * Per-area UI state keyed by area id. Because this is a Compose snapshot map, reads made
     * during composition see later writes. A missing key means the area has no state, which is why
     * cancel, delete and clearError remove keys instead of storing a cleared state.
     */
    internal val stateMap = mutableStateMapOf<String, AreaOfflineMapState>()
    /**
     * Regions that are still downloading, keyed by area id. An entry exists from `onCreate` until
     * completion, abort, cancel or delete. `refreshExistingRegions` skips any area found here.
     */
    internal val activeRegionHandles = mutableMapOf<String, OfflineRegion>()
    /**
     * Finished regions are kept so that a later re-download or delete can remove their stored
     * tiles.
     */
    internal val completedRegionHandles = mutableMapOf<String, OfflineRegion>()
    /**
     * Area ids whose download was cancelled or deleted. Queued observer callbacks and a late
     * `onCreate` check this set and drop their work. `downloadArea` clears the id before starting
     * again, and `onCreate` consumes it with `remove`.
     */
    private val cancelledAreaIds = mutableSetOf<String>()
    /**
     * The latest region creation requested for each area. A reply to an earlier request, one that
     * a cancel and a new `downloadArea` overtook, only deletes its region.
     */
    private val latestCreations = mutableMapOf<String, Any>()
    /**
     * The announcement text is paired with a counter that `announce` increments on every call.
     * This way, two identical messages in a row still read as two separate events.
     */
    private var announcementValue by mutableStateOf("")
    private var announcementSeqValue by mutableIntStateOf(0)
    // Shared callback for deletions whose outcome is ignored.
    private val noOpDeleteCallback = object : OfflineRegion.OfflineRegionDeleteCallback {
        override fun onDelete() = Unit
        override fun onError(error: String) = Unit
    }

    /**
     * The live map itself is returned rather than a snapshot, so callers observe updates.
     */
    override val statesByAreaId: Map<String, AreaOfflineMapState> get() = stateMap

    /**
     * Rebuilt on every read from Downloaded entries only, sorted by lowercased name. For example,
     * "beta" and "Alpha" come out as Alpha, then beta.
     */
    override val savedRegions: List<SavedOfflineRegionSummary>
        get() = stateMap.values
            .filterIsInstance<AreaOfflineMapState.Downloaded>()
            .map {
                SavedOfflineRegionSummary(
                    regionId = it.regionId,
                    areaId = it.areaId,
                    areaName = it.areaName,
                    countiesLabel = it.countiesLabel,
                    sizeBytes = it.sizeBytes,
                    savedAtUtc = it.savedAtUtc,
                )
            }
            .sortedBy { it.areaName.lowercase() }

    /**
     * If more than one area is Downloading, this returns the first one in the map's iteration
     * order.
     */
    override val activeDownload: AreaOfflineMapState.Downloading?
        get() = stateMap.values.filterIsInstance<AreaOfflineMapState.Downloading>().firstOrNull()

    /**
     * Each summed size is at least 1, because stored sizes are coerced upward when a Downloaded
     * state is built.
     */
    override val totalDownloadedBytes: Long
        get() = savedRegions.sumOf { it.sizeBytes }

    override val downloadedCount: Int
        get() = savedRegions.size

    override val announcement: String
        get() = announcementValue

    override val announcementSeq: Int
        get() = announcementSeqValue

    private fun announce(message: String) {
        announcementValue = message
        announcementSeqValue += 1
    }

    init {
        // The listing completes asynchronously, so `stateMap` can still be empty right after
        // construction.
        refreshExistingRegions()
    }

    /**
     * Each stored region with decodable metadata is asked for its status. Complete regions become
     * Downloaded entries with a kept handle, unless a download or delete of the area came first;
     * those and unfinished regions that are not the live download are deleted. Regions whose
     * metadata does not decode are left alone, and listing or status errors are ignored.
     */
    private fun refreshExistingRegions() {
        offlineManager.listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(offlineRegions: Array<out OfflineRegion>?) {
                offlineRegions ?: return
                offlineRegions.forEach { region ->
                    val metadata = decodeOfflineRegionMetadata(region.metadata) ?: return@forEach
                    val areaId = metadata.areaId
                    // Areas with a live download handle are tracked by their observer instead.
                    if (areaId in activeRegionHandles) return@forEach
                    region.getStatus(object : OfflineRegion.OfflineRegionStatusCallback {
                        override fun onStatus(status: OfflineRegionStatus?) {
                            status ?: return
                            // A region that a later download or delete replaced is removed instead.
                            if (status.isComplete && areaId !in cancelledAreaIds &&
                                stateMap[areaId] !is AreaOfflineMapState.Downloading
                            ) {
                                completedRegionHandles[areaId] = region
                                // The size is coerced to at least 1, so a complete region
                                // reporting 0 bytes is stored with size 1.
                                stateMap[areaId] = AreaOfflineMapState.Downloaded(
                                    regionId = region.id,
                                    areaId = areaId,
                                    areaName = metadata.areaName,
                                    countiesLabel = metadata.countiesLabel,
                                    sizeBytes = status.completedResourceSize.coerceAtLeast(1L),
                                    savedAtUtc = metadata.savedAtUtc,
                                )
                            } else if (activeRegionHandles[areaId] !== region) {
                                // This is checked again inside the status callback because a
                                // download for the same area may have started after the list
                                // arrived. Any region but the live download's is deleted here.
                                region.delete(noOpDeleteCallback)
                            }
                        }

                        override fun onError(error: String?) = Unit
                    })
                }
            }

            override fun onError(error: String) = Unit
        })
    }

    /**
     * Runs a sequence of guards (already downloading, network, plan), then replaces any completed
     * region for the area and publishes a Downloading state. It then builds the region definition
     * and metadata and creates the region asynchronously. Actual fetching starts only in
     * `onCreate`.
     */
    override fun downloadArea(area: AreaSummary, trails: List<PreparedTrail>) {
        // A repeat call during a download is ignored. Areas in the Error or Downloaded state
        // proceed and are replaced.
        if (stateMap[area.id] is AreaOfflineMapState.Downloading) return
        if (!isNetworkOnline(appContext)) {
            val message = appContext.getString(R.string.offline_map_error_offline)
            stateMap[area.id] = AreaOfflineMapState.Error(
                areaId = area.id,
                areaName = area.name,
                reason = OfflineMapErrorReason.OFFLINE,
            )
            announce(appContext.getString(R.string.offline_map_announce_failed, message))
            return
        }

        // A null plan is reported as a TILE_LIMIT error, and nothing is created.
        val plan = planOfflineRegion(area, trails)
        if (plan == null) {
            val message = appContext.getString(
                R.string.offline_map_error_tile_limit,
            )
            stateMap[area.id] = AreaOfflineMapState.Error(
                areaId = area.id,
                areaName = area.name,
                reason = OfflineMapErrorReason.TILE_LIMIT,
            )
            announce(appContext.getString(R.string.offline_map_announce_failed, message))
            return
        }

        // The previously completed region is deleted, ignoring the result, before a new one is
        // requested. Clearing the cancelled mark keeps an earlier cancel from dropping this new
        // download.
        completedRegionHandles.remove(area.id)?.delete(noOpDeleteCallback)
        cancelledAreaIds.remove(area.id)

        // Progress is null and the size is flagged unknown until the first status callback
        // arrives.
        stateMap[area.id] = AreaOfflineMapState.Downloading(
            areaId = area.id,
            areaName = area.name,
            progressFraction = null,
            downloadedBytes = 0L,
            completedTiles = 0L,
            requiredTiles = 0L,
            isRequiredCountPrecise = false,
            isIndeterminate = true,
        )
        announce(appContext.getString(R.string.offline_map_announce_started, area.name))

        // The bounds are built from the plan's two opposite corners.
        val bounds = LatLngBounds.Builder()
            .include(LatLng(plan.bounds.minLat, plan.bounds.minLon))
            .include(LatLng(plan.bounds.maxLat, plan.bounds.maxLon))
            .build()
        // Tile pixel ratio follows the display density, clamped to 1x..2x.
        val pixelRatio = appContext.resources.displayMetrics.density.coerceIn(1f, 2f)
        // The pixel ratio is the clamped display density. For example, a density of 3.0 gives 2,
        // and 0.75 gives 1.
        val definition = OfflineTilePyramidRegionDefinition(
            OPEN_FREE_MAP_LIBERTY_STYLE,
            bounds,
            plan.minZoom,
            plan.maxZoom,
            pixelRatio,
            false,
        )
        // The metadata is stored with the region so `refreshExistingRegions` can rebuild
        // Downloaded state from it later. The timestamp uses a fixed US-locale UTC pattern ending
        // in Z, so its digits and zone do not depend on device settings.
        val metadata = OfflineRegionMetadata(
            areaId = area.id,
            areaName = area.name,
            countiesLabel = formatCountiesDisplay(area.counties),
            minZoom = plan.minZoom,
            maxZoom = plan.maxZoom,
            estimatedTileCount = plan.estimatedTileCount,
            savedAtUtc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .format(Date()),
        )

        val creation = Any()
        latestCreations[area.id] = creation
        offlineManager.createOfflineRegion(
            definition,
            encodeOfflineRegionMetadata(metadata),
            object : OfflineManager.CreateOfflineRegionCallback {
                override fun onCreate(offlineRegion: OfflineRegion) {
                    if (latestCreations[area.id] !== creation) {
                        offlineRegion.delete(noOpDeleteCallback)
                        return
                    }
                    // A cancel or delete may arrive while creation is still pending. In that case,
                    // the new region is deleted, the state is dropped, and `remove` also consumes
                    // the mark.
                    if (cancelledAreaIds.remove(area.id)) {
                        offlineRegion.delete(noOpDeleteCallback)
                        stateMap.remove(area.id)
                        return
                    }
                    // The handle is registered before the observer is attached and the download is
                    // activated. This lets cancel and delete find the region during its first
                    // status callbacks.
                    activeRegionHandles[area.id] = offlineRegion
                    observeRegion(offlineRegion, area.id, area.name, metadata)
                    // The observer is already attached before activation, so no status update is
                    // missed.
                    offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE)
                }

                override fun onError(error: String) {
                    if (latestCreations[area.id] !== creation) return
                    val reason = classifyOfflineError(error, error)
                    stateMap[area.id] = AreaOfflineMapState.Error(
                        areaId = area.id,
                        areaName = area.name,
                        reason = reason,
                    )
                    val message = errorMessageText(reason)
                    announce(appContext.getString(R.string.offline_map_announce_failed, message))
                }
            },
        )
    }

    /**
     * Turns MapLibre status callbacks into Downloading, Downloaded or Error state for one area.
     * Every callback returns early once the area is in `cancelledAreaIds`, because callbacks can
     * still be delivered after a cancel.
     */
    private fun observeRegion(
        region: OfflineRegion,
        areaId: String,
        areaName: String,
        metadata: OfflineRegionMetadata,
    ) {
        region.setObserver(object : OfflineRegion.OfflineRegionObserver {
            override fun onStatusChanged(status: OfflineRegionStatus) {
                if (areaId in cancelledAreaIds) return
                // Abort once the downloaded size exceeds 50 MiB.
                if (status.completedResourceSize > OPEN_FREE_MAP_MAX_BYTES) {
                    abortActiveRegion(region, areaId, areaName, OfflineMapErrorReason.STORAGE)
                    return
                }
                // On completion, the observer is detached and the region made inactive. The handle
                // then moves from active to completed, so a later delete can still find it.
                if (status.isComplete) {
                    region.setObserver(null)
                    region.setDownloadState(OfflineRegion.STATE_INACTIVE)
                    activeRegionHandles.remove(areaId)
                    completedRegionHandles[areaId] = region
                    val finalSize = status.completedResourceSize.coerceAtLeast(1L)
                    stateMap[areaId] = AreaOfflineMapState.Downloaded(
                        regionId = region.id,
                        areaId = areaId,
                        areaName = areaName,
                        countiesLabel = metadata.countiesLabel,
                        sizeBytes = finalSize,
                        savedAtUtc = metadata.savedAtUtc,
                    )
                    announce(appContext.getString(
                        R.string.offline_map_announce_complete,
                        areaName,
                        formatOfflineMapMegabytes(finalSize),
                    ))
                } else {
                    // `totalTiles` holds the required resource count. For example, 450 of 1000
                    // gives 0.45. A total of 0 yields null, meaning indeterminate progress. The
                    // value is capped at 0.99, so only the Downloaded state ever shows full
                    // completion.
                    val totalTiles = status.requiredResourceCount
                    val progress = if (totalTiles > 0) {
                        (status.completedResourceCount.toFloat() / totalTiles.toFloat())
                            .coerceIn(0f, 0.99f)
                    } else {
                        null
                    }
                    stateMap[areaId] = AreaOfflineMapState.Downloading(
                        areaId = areaId,
                        areaName = areaName,
                        progressFraction = progress,
                        downloadedBytes = status.completedResourceSize,
                        completedTiles = status.completedTileCount,
                        requiredTiles = totalTiles,
                        isRequiredCountPrecise = status.isRequiredResourceCountPrecise,
                        // Size is unknown while the total is imprecise and nothing has completed.
                        isIndeterminate = !status.isRequiredResourceCountPrecise &&
                            status.completedResourceCount == 0L,
                    )
                }
            }

            // A region error aborts the download and deletes the partial region. The reason comes
            // from `classifyOfflineError`.
            override fun onError(error: OfflineRegionError) {
                if (areaId in cancelledAreaIds) return
                abortActiveRegion(
                    region,
                    areaId,
                    areaName,
                    classifyOfflineError(error.reason, error.message),
                )
            }

            override fun mapboxTileCountLimitExceeded(limit: Long) {
                if (areaId in cancelledAreaIds) return
                abortActiveRegion(region, areaId, areaName, OfflineMapErrorReason.TILE_LIMIT)
            }
        })
    }

    /**
     * The observer is detached first so no later callback can overwrite the Error state. The
     * region is then stopped, its tiles deleted, and its handle dropped. Completed handles are
     * never touched here.
     */
    private fun abortActiveRegion(
        region: OfflineRegion,
        areaId: String,
        areaName: String,
        reason: OfflineMapErrorReason,
    ) {
        region.setObserver(null)
        region.setDownloadState(OfflineRegion.STATE_INACTIVE)
        region.delete(noOpDeleteCallback)
        activeRegionHandles.remove(areaId)
        stateMap[areaId] = AreaOfflineMapState.Error(areaId, areaName, reason)
        val message = errorMessageText(reason)
        announce(appContext.getString(R.string.offline_map_announce_failed, message))
    }

    /**
     * The `when` is exhaustive over the enum, so adding a reason fails to compile until a message
     * is mapped here.
     */
    private fun errorMessageText(reason: OfflineMapErrorReason): String = when (reason) {
        OfflineMapErrorReason.OFFLINE -> appContext.getString(R.string.offline_map_error_offline)
        OfflineMapErrorReason.STORAGE -> appContext.getString(R.string.offline_map_error_storage)
        OfflineMapErrorReason.TILE_LIMIT -> appContext.getString(R.string.offline_map_error_tile_limit)
        OfflineMapErrorReason.GENERIC -> appContext.getString(R.string.offline_map_error_generic)
    }

    /**
     * The area is marked cancelled before anything else, so a pending `onCreate` or queued
     * callback drops its work. The mark stays until the next `downloadArea`. Any state, not just
     * Downloading, is removed, and completed regions are kept. The announcement is made only if a
     * download was actually running.
     */
    override fun cancelDownload(areaId: String) {
        val current = stateMap[areaId]
        cancelledAreaIds += areaId
        activeRegionHandles.remove(areaId)?.let { region ->
            region.setObserver(null)
            region.setDownloadState(OfflineRegion.STATE_INACTIVE)
            region.delete(noOpDeleteCallback)
        }
        stateMap.remove(areaId)
        if (current is AreaOfflineMapState.Downloading) {
            announce(appContext.getString(R.string.offline_map_announce_canceled))
        }
    }

    /**
     * Only an Error state is removed. Downloading and Downloaded entries are left as they are.
     */
    override fun clearError(areaId: String) {
        if (stateMap[areaId] is AreaOfflineMapState.Error) {
            stateMap.remove(areaId)
        }
    }

    /**
     * Removes both the live and the completed region for the area. The database is packed only
     * after the completed region's delete succeeds. The removal announcement is made even if
     * nothing existed for the area.
     */
    override fun deleteArea(areaId: String, areaName: String) {
        cancelledAreaIds += areaId
        activeRegionHandles.remove(areaId)?.let { region ->
            region.setObserver(null)
            region.setDownloadState(OfflineRegion.STATE_INACTIVE)
            region.delete(noOpDeleteCallback)
        }
        completedRegionHandles.remove(areaId)?.let { region ->
            region.setObserver(null)
            region.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
                override fun onDelete() {
                    offlineManager.packDatabase(null)
                }

                override fun onError(error: String) = Unit
            })
        }
        stateMap.remove(areaId)
        announce(appContext.getString(R.string.offline_map_announce_removed_single, areaName))
    }

    /**
     * The union of all three key sets also covers areas whose only trace is an Error state. Each
     * area is marked cancelled so in-flight creations and callbacks are dropped.
     */
    override fun deleteAllAreas() {
        (activeRegionHandles.keys + completedRegionHandles.keys + stateMap.keys).toSet().forEach { areaId ->
            cancelledAreaIds += areaId
            activeRegionHandles.remove(areaId)?.let { region ->
                region.setObserver(null)
                region.setDownloadState(OfflineRegion.STATE_INACTIVE)
                region.delete(noOpDeleteCallback)
            }
            completedRegionHandles.remove(areaId)?.let { region ->
                region.setObserver(null)
                region.delete(noOpDeleteCallback)
            }
            stateMap.remove(areaId)
        }
        // Packing is requested right after the deletions are issued, without waiting for their
        // callbacks.
        offlineManager.packDatabase(null)
        announce(appContext.getString(R.string.offline_map_announce_removed_all))
    }
}
