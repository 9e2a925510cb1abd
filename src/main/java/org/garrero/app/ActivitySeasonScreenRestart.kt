/*
 * Holds every argument of one season screen call, including the changed, changed1 and defaults bit
 * masks, so the call can be run again later. Invoking the object as a function of a Composer and
 * an Int forwards all stored values unchanged to restartActivitySeasonScreen.
 */
package org.garrero.app

import androidx.compose.runtime.Composer

class ActivitySeasonScreenRestart(
    val filter: ActivityFilter,
    val items: List<Any?>,
    val title: String,
    val subtitle: String,
    val enabled: Boolean,
    val width: Float,
    val queryAreas: suspend (String, CatalogFilterState, UserFix) -> List<SeasonAreaResult>,
    val onChange: Function1<Any?, Unit>,
    val lastCheck: Long?,
    val seasonCheckEnabled: Boolean,
    val seasonStatus: SeasonRefreshStatus,
    val onCheckSeasons: () -> Unit,
    val moreItems: List<Any?>,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : (Composer, Int) -> Unit {
    /**
     * Only the composer and int come from the caller at run time. Every other argument is the
     * value stored at construction, passed in constructor order.
     */
    override fun invoke(composer: Composer, int: Int) {
        restartActivitySeasonScreen(
            filter,
            items,
            title,
            subtitle,
            enabled,
            width,
            queryAreas,
            onChange,
            lastCheck,
            seasonCheckEnabled,
            seasonStatus,
            onCheckSeasons,
            moreItems,
            changed,
            changed1,
            defaults,
            composer,
            int
        )
    }
}
