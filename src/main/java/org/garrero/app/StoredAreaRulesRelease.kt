/*
 * Keeps a cached area rules snapshot with its manifest and last-check details, and decides when it
 * must be checked again.
 */
package org.garrero.app

import kotlinx.serialization.Serializable

/**
 * A stored area rules release: the raw snapshot string plus the manifest cached from it.
 */
@Serializable
data class StoredAreaRulesRelease(
    val manifest: AreaRulesManifest,
    val snapshot: String,
    val checkedAt: Long,
    /** Whether the last check was against the primary origin. Defaults to true when absent. */
    val checkedPrimary: Boolean = true,
) {
    /**
     * True if the release should be checked again: always when the last check wasn't against the
     * primary origin, otherwise once 24 h have passed since [checkedAt] (or the clock went backwards).
     */
    fun isCheckDue(now: Long): Boolean {
        val elapsed = now - checkedAt
        // The range excludes its upper end, so an elapsed time of exactly 86,400,000 ms is due,
        // and so is any negative elapsed time.
        return !checkedPrimary || elapsed !in 0L until AREA_RULES_CHECK_INTERVAL_MS
    }
}
