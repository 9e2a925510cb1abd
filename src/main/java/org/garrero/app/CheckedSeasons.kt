/*
 * Pairs a stored season release with its list of season records.
 */
package org.garrero.app

data class CheckedSeasons(
    val release: StoredSeasonRelease,
    val records: List<SeasonRecord>,
)
