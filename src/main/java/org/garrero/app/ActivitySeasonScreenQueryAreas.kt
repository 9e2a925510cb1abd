/*
 * Runs the supplied area lookup with the query state's text at call time, plus the filters and
 * fix, and returns the results unchanged.
 */
package org.garrero.app

import androidx.compose.runtime.MutableState

internal suspend fun activitySeasonScreenQueryAreas(queryAreas: suspend (String, CatalogFilterState, UserFix?) -> List<SeasonAreaResult>, filters: CatalogFilterState, fix: UserFix?, query: MutableState<String>): List<SeasonAreaResult> {
    return queryAreas(query.value, filters, fix)
}
