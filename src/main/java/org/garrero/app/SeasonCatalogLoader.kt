/*
 * Pairs the bundled asset season catalog with the release cached on disk.
 */
package org.garrero.app

import android.util.AtomicFile

internal fun MainActivity.loadSeasonData(
    seasonCache: AtomicFile,
): Pair<List<SeasonRecord>, CheckedSeasons?> {
    // A missing or unparsable asset yields an empty list; cache-read errors are not caught here.
    val bundledSeasons = runCatching {
        assets.open("season-catalog.json").bufferedReader().use { reader ->
            readSeasonCatalog(reader.readText())
        }
    }.getOrDefault(emptyList())

    return bundledSeasons to loadSeasonRelease(seasonCache)
}
