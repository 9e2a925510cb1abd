/*
 * Checks the area rules feed and caches the checked release.
 */
package org.garrero.app

import android.util.AtomicFile
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun refreshAreaRules(
    saved: StoredAreaRulesRelease?,
    now: Long,
    areaRulesCache: AtomicFile,
): CheckedAreaRules =
    checkAreaRulesFeed(saved, now).also { checked ->
        currentCoroutineContext().ensureActive()
        saveAreaRulesRelease(areaRulesCache, checked.release)
    }
