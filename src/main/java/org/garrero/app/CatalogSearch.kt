/*
 * Filters areas by name and builds county labels and lowercase search text. buildCountySearchIndex
 * combines formatCountiesDisplay with normalizeCatalogSearchText.
 */
package org.garrero.app

import java.util.Locale

fun List<AreaSummary>.matchingAreaName(query: String): List<AreaSummary> {
    val trimmedQuery = query.trim()
    // A blank query returns the list itself.
    return if (trimmedQuery.isEmpty()) this else filter { it.name.contains(trimmedQuery, ignoreCase = true) }
}

fun formatCountiesDisplay(counties: List<String>?): String? {
    val clean = counties.orEmpty().map(String::trim).filter(String::isNotEmpty)
    if (clean.isEmpty()) return null
    if (clean.size == 1) {
        val only = clean.single()
        return if (only.hasCountyOrCitySuffix()) only else "$only County"
    }
    // The suffix is shared only when no entry has one. ["Franklin","Gasconade"] gives "Franklin,
    // Gasconade counties", and ["Franklin City","Gasconade"] gives "Franklin City, Gasconade
    // County".
    return if (clean.none(String::hasCountyOrCitySuffix)) {
        "${clean.joinToString()} counties"
    } else {
        clean.joinToString { if (it.hasCountyOrCitySuffix()) it else "$it County" }
    }
}

private fun String.hasCountyOrCitySuffix(): Boolean =
    trim().let { it.endsWith("county", ignoreCase = true) || it.endsWith("city", ignoreCase = true) }

/**
 * "  Sainte   Genevieve " becomes "ste. genevieve". The saint rule needs whitespace right after
 * "saint", so it leaves "sainte" alone.
 */
fun normalizeCatalogSearchText(raw: String): String = raw.trim()
    .replace(Regex("\\s+"), " ")
    .lowercase(Locale.US)
    .replace(Regex("(^|\\s)saint\\s+"), "$1st. ")
    .replace(Regex("(^|\\s)sainte\\s+"), "$1ste. ")

/**
 * ["Franklin"] yields "franklin | franklin county | franklin county".
 */
fun buildCountySearchIndex(counties: List<String>?): String {
    val clean = counties.orEmpty().map(String::trim).filter(String::isNotEmpty)
    if (clean.isEmpty()) return ""
    return normalizeCatalogSearchText(
        listOfNotNull(
            clean.joinToString(" "),
            formatCountiesDisplay(clean),
        ).plus(clean.map { if (it.hasCountyOrCitySuffix()) it else "$it County" })
            .joinToString(" | "),
    )
}

internal fun catalogScopeOf(revision: String, totalAreaCount: Int): CatalogScope =
    when {
        // The count test wins, so a pilot revision with 101 areas is STATEWIDE.
        revision.startsWith("mdc-statewide") || totalAreaCount > 100 -> CatalogScope.STATEWIDE
        revision.startsWith("pacific-pilot") -> CatalogScope.PACIFIC_PILOT
        else -> CatalogScope.OFFLINE_GENERIC
    }
