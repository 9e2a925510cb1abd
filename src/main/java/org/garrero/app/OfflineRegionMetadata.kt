package org.garrero.app

import kotlinx.serialization.Serializable

/** Metadata stored with an offline region. */
@Serializable
data class OfflineRegionMetadata(
    val schemaVersion: Int = 1,
    val areaId: String,
    val areaName: String,
    val countiesLabel: String? = null,
    val minZoom: Double = 9.0,
    val maxZoom: Double = 14.0,
    val estimatedTileCount: Int = 0,
    val savedAtUtc: String = "",
)
