/*
 * Decodes a season-area catalog and rejects it unless its schema version is 1, its season ids are
 * unique and every season lists at least one mdc-area: id.
 */
package org.garrero.app

internal fun readSeasonAreaMatches(text: String): List<SeasonAreaMatch> {
    val catalog = seasonJson.decodeFromString<SeasonAreaMatchCatalog>(text)
    require(catalog.schemaVersion == 1)
    require(catalog.seasons.map { it.seasonId }.distinct().size == catalog.seasons.size)
    require(catalog.seasons.all { it.areaIds.isNotEmpty() && it.areaIds.all { id -> id.startsWith("mdc-area:") } })
    return catalog.seasons
}
