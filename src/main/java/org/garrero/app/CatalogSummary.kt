/*
 * Serializable catalog snapshot; publishedAt and trails default to null and empty when absent.
 */
package org.garrero.app

import kotlinx.serialization.Serializable

@Serializable
data class CatalogSummary(
    val revision: String,
    val publishedAt: String? = null,
    val areas: List<AreaSummary>,
    val trails: List<TrailSummary> = emptyList(),
)
