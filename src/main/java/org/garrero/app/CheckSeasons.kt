/*
 * Checks the season feed using the current time, then caches the checked release.
 */
package org.garrero.app

import android.util.AtomicFile
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun checkSeasons(saved: StoredSeasonRelease?, seasonCache: AtomicFile): CheckedSeasons =
    checkSeasonFeed(saved, System.currentTimeMillis()).also { checked ->
        currentCoroutineContext().ensureActive()
        saveSeasonRelease(seasonCache, checked.release)
    }
