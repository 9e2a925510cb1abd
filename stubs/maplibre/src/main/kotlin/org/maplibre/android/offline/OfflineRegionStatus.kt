/*
 * Stands in for MapLibre's android-sdk class OfflineRegionStatus (a plain stand-in so the app's code
 * runs on the JVM; no rendering): a region's download state and its completed and required counts.
 * The stand-in counts one resource per tile.
 */
package org.maplibre.android.offline

class OfflineRegionStatus internal constructor(
    val downloadState: Int,
    val completedResourceCount: Long,
    val completedResourceSize: Long,
    val completedTileCount: Long,
    val requiredResourceCount: Long,
    val isRequiredResourceCountPrecise: Boolean,
) {
    val isComplete: Boolean get() = completedResourceCount >= requiredResourceCount
}
