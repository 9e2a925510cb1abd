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

/**
 * One card per query row, in row order: counties formatted for display, a distance label only
 * when the row carries a distance, and badges from the activity tags and amenities.
 */
internal fun List<AreaQueryRow>.toCardModels(
    repository: CatalogRepository,
    savedAreaIds: Set<String>,
    areaIdsWithActivePrograms: Set<String>,
): List<AreaListCardModel> = map { row ->
    val item = row.item
    AreaListCardModel(
        id = item.id,
        name = item.name,
        formattedCounties = formatCountiesDisplay(repository.decodeCounties(item.countiesJson)),
        trailCount = item.trailCount,
        distanceLabel = row.distanceMiles?.let(::formatProximityDistanceLabel),
        isSaved = item.id in savedAreaIds,
        locationLat = item.locationLat,
        locationLon = item.locationLon,
        featureBadges = extractAreaFeatureBadges(item.activityTags, repository.decodeAmenities(item.amenitiesJson)),
        hasPlannedPrograms = item.id in areaIdsWithActivePrograms,
    )
}
