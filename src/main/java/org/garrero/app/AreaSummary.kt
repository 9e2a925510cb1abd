/*
 * Holds one area's summary as a serializable record. Only id, name and counties have no default,
 * while location and boundary stay as raw JSON objects.
 */
package org.garrero.app

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * When the trailCoverage value is absent it falls back to "unknown" rather than null.
 */
@Serializable
data class AreaSummary(
    val id: String,
    val name: String,
    val counties: List<String>?,
    val activities: List<String>? = null,
    val accessNote: String? = null,
    val source: AreaSource? = null,
    val location: JsonObject? = null,
    val boundary: JsonObject? = null,
    val trailCoverage: String = "unknown",
    val amenities: List<String>? = null,
    val accessHours: String? = null,
    val closures: List<AreaClosureNotice>? = null,
    val brochure: AreaDocumentLink? = null,
    val officialMap: AreaDocumentLink? = null,
)
