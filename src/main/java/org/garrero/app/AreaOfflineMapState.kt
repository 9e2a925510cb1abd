package org.garrero.app

/**
 * Per-area offline map state. Keeping it as a sealed interface (rather
 * than one wide data class with nullable fields) lets the compiler
 * enforce exhaustive `when` handling - adding a new state forces every
 * consumer to consider it.
 */
sealed interface AreaOfflineMapState {
    /**
     * No offline map exists for this area.
     */
    data object NotDownloaded : AreaOfflineMapState

    /**
     * Download in flight. [progressFraction] is null when the completion
     * fraction is not known. The completed and required tile counts stay
     * separate from bytes because the target is a tile count, not an
     * exact byte estimate.
     */
    data class Downloading(
        val areaId: String,
        val areaName: String,
        val progressFraction: Float?,
        val downloadedBytes: Long,
        val completedTiles: Long,
        val requiredTiles: Long,
        val isRequiredCountPrecise: Boolean,
        val isIndeterminate: Boolean,
    ) : AreaOfflineMapState

    /**
     * Region is on-disk and ready to render offline. [sizeBytes] is the
     * storage the region uses on the device.
     */
    data class Downloaded(
        val regionId: Long,
        val areaId: String,
        val areaName: String,
        val countiesLabel: String? = null,
        val sizeBytes: Long,
        val savedAtUtc: String = "",
    ) : AreaOfflineMapState

    /**
     * Last attempt failed for the given [reason].
     */
    data class Error(
        val areaId: String,
        val areaName: String,
        val reason: OfflineMapErrorReason,
    ) : AreaOfflineMapState
}
