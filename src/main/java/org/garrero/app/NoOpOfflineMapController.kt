/*
 * Implements OfflineMapController with fixed values: nothing is saved or downloading, and every
 * count is zero.
 */
package org.garrero.app

internal object NoOpOfflineMapController : OfflineMapController {
    override val statesByAreaId: Map<String, AreaOfflineMapState> = emptyMap()
    override val savedRegions: List<SavedOfflineRegionSummary> = emptyList()
    override val activeDownload: AreaOfflineMapState.Downloading? = null
    override val totalDownloadedBytes: Long = 0L
    override val downloadedCount: Int = 0
    override val announcement: String = ""
    override val announcementSeq: Int = 0
    /**
     * The actions ignore their arguments and change nothing, so every property above keeps its
     * initial value and activeDownload always stays null.
     */
    override fun downloadArea(area: AreaSummary, trails: List<PreparedTrail>) {}
    override fun cancelDownload(areaId: String) {}
    override fun clearError(areaId: String) {}
    override fun deleteArea(areaId: String, areaName: String) {}
    override fun deleteAllAreas() {}
}
