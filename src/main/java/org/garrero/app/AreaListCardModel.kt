/*
 * Immutable display values for one area card; only id, name, formattedCounties and trailCount must
 * be given, and every other field has a default.
 */
package org.garrero.app

data class AreaListCardModel(
    val id: String,
    val name: String,
    val formattedCounties: String?,
    val trailCount: Int,
    val distanceLabel: String? = null,
    val isSaved: Boolean = false,
    val locationLat: Double? = null,
    val locationLon: Double? = null,
    val featureBadges: List<AreaFeatureBadge> = emptyList(),
    val hasPlannedPrograms: Boolean = false,
)
