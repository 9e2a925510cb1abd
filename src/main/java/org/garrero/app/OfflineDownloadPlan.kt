/*
 * Immutable plan: region bounds, zoom range, estimated tile count and size.
 */
package org.garrero.app

data class OfflineDownloadPlan(
    val bounds: GeoBounds,
    val minZoom: Double,
    val maxZoom: Double,
    val estimatedTileCount: Int,
    val estimatedBytes: Long
)
