/*
 * Serializable record linking one hunting season's species, method and dates to a set of area IDs.
 */
package org.garrero.app

import kotlinx.serialization.Serializable

@Serializable
data class SeasonAreaMatch(
    val seasonId: String,
    val startDate: String,
    val endDate: String,
    val speciesId: String,
    val methodId: String,
    val areaIds: Set<String>,
    val sourceUrl: String,
    val verifiedAt: String,
) {
    /**
     * Requires kind hunting, the same id, species equal ignoring case, and a bounded window with
     * identical start and end strings.
     */
    fun matches(season: SeasonRecord): Boolean =
        season.kind == "hunting" &&
            season.id == seasonId &&
            season.species.equals(speciesId, ignoreCase = true) &&
            season.window.kind == "bounded" &&
            season.window.startDate == startDate &&
            season.window.endDate == endDate
}
