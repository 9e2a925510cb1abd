/*
 * Immutable record describing one saved offline region, its size and save time.
 */
package org.garrero.app

data class SavedOfflineRegionSummary(
    val regionId: Long,
    val areaId: String,
    val areaName: String,
    val countiesLabel: String?,
    val sizeBytes: Long,
    val savedAtUtc: String,
)
