package org.garrero.app

import kotlinx.serialization.Serializable

/**
 * The season manifest and its snapshot as cached on-device. `checkedAt` (epoch ms)
 * gates the once-per-day check. `checkedPrimary` records whether the last check
 * verified the primary source; a record without the field reads true.
 */
@Serializable
data class StoredSeasonRelease(
    val manifest: SeasonManifest,
    val snapshot: String,
    val checkedAt: Long,
    val checkedPrimary: Boolean = true,
) {
    /** The once-a-day re-check: yes when a day has passed since the last check (or the
     * clock went back before it), and always when the last check did not verify the primary. */
    fun isCheckDue(now: Long): Boolean =
        !checkedPrimary || now - checkedAt !in 0L until DAY_MS
}
