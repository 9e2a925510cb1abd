/*
 * Holds every argument of one season screen call, including the changed, changed1 and defaults bit
 * masks, so the call can be run again later. Invoking the object as a function of a Composer and
 * an Int forwards all stored values unchanged to restartActivitySeasonScreen, which runs
 * ActivitySeasonScreen again in that composer.
 */
package org.garrero.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.Dp

class ActivitySeasonScreenRestart(
    val filter: ActivityFilter,
    val items: List<Any?>,
    val title: String,
    val subtitle: String,
    val enabled: Boolean,
    val width: Float,
    val queryAreas: suspend (String, CatalogFilterState, UserFix?) -> List<SeasonAreaResult>,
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

/**
 * The stored values go back into ActivitySeasonScreen's parameters in order (width is the bottom
 * padding in dp). The screen is wrapped in a composable lambda, which Compose runs as a function of
 * the composer and the int; the changed and defaults masks are Compose's own, so the lambda
 * computes them again.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun restartActivitySeasonScreen(
    filter: ActivityFilter,
    items: List<Any?>,
    title: String,
    subtitle: String,
    enabled: Boolean,
    width: Float,
    queryAreas: suspend (String, CatalogFilterState, UserFix?) -> List<SeasonAreaResult>,
    onChange: Function1<Any?, Unit>,
    lastCheck: Long?,
    seasonCheckEnabled: Boolean,
    seasonStatus: SeasonRefreshStatus,
    onCheckSeasons: () -> Unit,
    moreItems: List<Any?>,
    changed: Int,
    changed1: Int,
    defaults: Int,
    composer: Composer,
    int: Int,
) {
    val screen: @Composable () -> Unit = {
        ActivitySeasonScreen(
            filter, items as List<SeasonRecord>, title, subtitle, enabled, Dp(width), queryAreas, onChange,
            lastCheck, seasonCheckEnabled, seasonStatus, onCheckSeasons, moreItems as List<SeasonAreaMatch>,
        )
    }
    (screen as (Composer, Int) -> Unit)(composer, int)
}
