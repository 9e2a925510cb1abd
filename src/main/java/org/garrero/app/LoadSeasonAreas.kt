/*
 * Pairs bundled season-area matches from assets with the cached area rules release.
 */
package org.garrero.app

import android.util.AtomicFile

internal fun MainActivity.loadSeasonAreas(areaRulesCache: AtomicFile): Pair<List<SeasonAreaMatch>, CheckedAreaRules?> {
    val bundledMatches = runCatching {
        assets.open("season-area-matches.json").bufferedReader().use { reader ->
            readSeasonAreaMatches(reader.readText())
        }
    }.getOrDefault(emptyList())
    return bundledMatches to loadAreaRulesRelease(areaRulesCache)
}
