/*
 * Serializable catalog that pairs seasons with area ids, carrying a schema version and an optional
 * revision and publish time.
 */
package org.garrero.app

import kotlinx.serialization.Serializable

@Serializable
internal data class SeasonAreaMatchCatalog(
    /**
     * Published catalog schema.
     */
    val schemaVersion: Int,
    val seasons: List<SeasonAreaMatch>,
    val revision: String? = null,
    val publishedAt: String? = null,
)
