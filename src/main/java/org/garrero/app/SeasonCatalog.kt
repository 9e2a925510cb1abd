/*
 * Models a serializable, versioned catalog of season records with optional extra data, and reads
 * one with the lenient seasonJson that the season and area-rules files share.
 */
package org.garrero.app

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * Fields with null defaults may be missing when decoding; areas, trails and events stay raw JSON.
 */
@Serializable
data class SeasonCatalog(
    val schemaVersion: Int,
    val seasons: List<SeasonRecord>,
    val revision: String? = null,
    val publishedAt: String? = null,
    val areas: List<JsonElement>? = null,
    val trails: List<JsonElement>? = null,
    val events: List<JsonElement>? = null
)

/**
 * Unknown JSON keys are ignored, so extra fields in the catalog do not fail decoding.
 */
internal val seasonJson = Json { ignoreUnknownKeys = true }

internal fun readSeasonCatalog(text: String): List<SeasonRecord> {
    val catalog = seasonJson.decodeFromString(SeasonCatalog.serializer(), text)
    // Any schemaVersion other than 1 makes require throw IllegalArgumentException, as do JSON
    // errors from the decode above, so callers must handle failure.
    require(catalog.schemaVersion == 1)
    return catalog.seasons
}
