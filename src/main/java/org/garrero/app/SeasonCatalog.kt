/*
 * Models a serializable, versioned catalog of season records with optional extra data.
 */
package org.garrero.app

import kotlinx.serialization.Serializable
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
