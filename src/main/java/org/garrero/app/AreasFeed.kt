/*
 * Shared lenient JSON decoding and the daily schedule for checking areas.
 */
package org.garrero.app

import kotlinx.serialization.json.Json

internal const val AREAS_BASE = "https://feeds.example/applications/mooutdoors/areas/"

private const val AREA_CHECK_INTERVAL_MS = 24 * 60 * 60 * 1000L

internal const val MAX_AREAS_SNAPSHOT_BYTES = 64_000_000

internal val areasJson = Json { ignoreUnknownKeys = true }

fun isAreasCheckDue(meta: CatalogMetaEntity?, nowEpochMs: Long): Boolean {
    val lastChecked = meta?.lastAreasCheckAt ?: return true
    val elapsed = nowEpochMs - lastChecked
    // Due when the gap is negative or at least 24 hours; for example, an elapsed 86,400,000 ms
    // gives true.
    return elapsed !in 0 until AREA_CHECK_INTERVAL_MS
}
