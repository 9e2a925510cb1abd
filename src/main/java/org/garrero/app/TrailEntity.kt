package org.garrero.app

/** A trail: `geometryJson` holds its geometry as JSON, `usesJson` its uses as JSON. */
data class TrailEntity(
    val id: String,
    val areaId: String,
    val name: String?,
    val geometryJson: String?,
    val lengthMiles: Double?,
    val usesJson: String?,
    val accessNote: String?,
)
