/*
 * Contract for per-area offline map downloads: it exposes per-area state, the active download,
 * totals and saved regions, plus an announcement paired with a sequence counter, and actions to
 * download, cancel, delete and clear errors.
 */
package org.garrero.app

interface OfflineMapController {
    val statesByAreaId: Map<String, AreaOfflineMapState>
    val activeDownload: AreaOfflineMapState.Downloading?
    val downloadedCount: Int
    val totalDownloadedBytes: Long
    val savedRegions: List<SavedOfflineRegionSummary>
    val announcement: String
    val announcementSeq: Int

    fun downloadArea(area: AreaSummary, trails: List<PreparedTrail>)
    fun cancelDownload(areaId: String)
    fun deleteArea(areaId: String, areaName: String)
    fun deleteAllAreas()
    fun clearError(areaId: String)
    /**
     * Areas missing from the map count as NotDownloaded.
     */
    fun stateForArea(areaId: String): AreaOfflineMapState =
        statesByAreaId[areaId] ?: AreaOfflineMapState.NotDownloaded
    fun hasDownloadedMap(areaId: String): Boolean =
        statesByAreaId[areaId] is AreaOfflineMapState.Downloaded
}
