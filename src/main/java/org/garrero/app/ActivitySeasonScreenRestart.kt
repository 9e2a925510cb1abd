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
    val kind: ActivityFilter,
    val records: List<Any?>,
    val today: String,
    val catalogRevision: String,
    val catalogLoading: Boolean,
    val bottomPadding: Float,
    val queryAreas: suspend (String, CatalogFilterState, UserFix?) -> List<SeasonAreaResult>,
    val onOpenArea: Function1<Any?, Unit>,
    val lastSeasonCheck: Long?,
    val seasonCheckEnabled: Boolean,
    val seasonStatus: SeasonRefreshStatus,
    val onCheckSeasons: () -> Unit,
    val areaMatches: List<Any?>,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : (Composer, Int) -> Unit {
    /**
     * Only the composer and changedFlags come from the caller at run time. Every other argument is
     * the value stored at construction, passed in constructor order.
     */
    override fun invoke(composer: Composer, changedFlags: Int) {
        restartActivitySeasonScreen(
            kind,
            records,
            today,
            catalogRevision,
            catalogLoading,
            bottomPadding,
            queryAreas,
            onOpenArea,
            lastSeasonCheck,
            seasonCheckEnabled,
            seasonStatus,
            onCheckSeasons,
            areaMatches,
            changed,
            changed1,
            defaults,
            composer,
            changedFlags
        )
    }
}

/**
 * The stored values go back into ActivitySeasonScreen's parameters in order (bottomPadding is in
 * dp). The screen is wrapped in a composable lambda, which Compose runs as a function of the
 * composer and the changed flags; the changed and defaults masks are Compose's own, so the lambda
 * computes them again.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun restartActivitySeasonScreen(
    kind: ActivityFilter,
    records: List<Any?>,
    today: String,
    catalogRevision: String,
    catalogLoading: Boolean,
    bottomPadding: Float,
    queryAreas: suspend (String, CatalogFilterState, UserFix?) -> List<SeasonAreaResult>,
    onOpenArea: Function1<Any?, Unit>,
    lastSeasonCheck: Long?,
    seasonCheckEnabled: Boolean,
    seasonStatus: SeasonRefreshStatus,
    onCheckSeasons: () -> Unit,
    areaMatches: List<Any?>,
    changed: Int,
    changed1: Int,
    defaults: Int,
    composer: Composer,
    changedFlags: Int,
) {
    val screen: @Composable () -> Unit = {
        ActivitySeasonScreen(
            kind, records as List<SeasonRecord>, today, catalogRevision, catalogLoading, Dp(bottomPadding), queryAreas, onOpenArea,
            lastSeasonCheck, seasonCheckEnabled, seasonStatus, onCheckSeasons, areaMatches as List<SeasonAreaMatch>,
        )
    }
    (screen as (Composer, Int) -> Unit)(composer, changedFlags)
}
