/*
 * Draws the list entries of the season screen. The SeasonSourceItem class is the source entry:
 * a scope note, a button that opens the official source link, and a failure notice driven
 * by linkError. It also shows the last check date or a bundled-data note, a button that triggers
 * onCheckSeasons, and a status message chosen from seasonStatus. linkError is shared state: it is
 * handed to activitySeasonScreenOpenMdc with each link opened, and it is read here on every
 * composition to decide whether the failure text appears. The LazyItemScope function SeasonRadiusItem
 * is the entry for choosing where and how far to search: a location prompt, a GPS status
 * banner and a row of radius chips. The controller supplies the current location state and every
 * location action. The caller owns the radius and approximate-dismissal states, which this item
 * both reads and writes. Radius changes from the chips and from the banner's approximate option
 * all pass through setRadius together with the dismissal flag. The smaller entries follow: no
 * dates, one found area, why no area is found, and the season filter heading the found areas.
 */
package org.garrero.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

internal class SeasonSourceItem(
    val uriHandler: UriHandler,
    val officialUrl: String,
    val lastSeasonCheck: Long?,
    val records: List<SeasonRecord>,
    val onCheckSeasons: () -> Unit,
    val seasonCheckEnabled: Boolean,
    val seasonStatus: SeasonRefreshStatus,
    val linkError: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                stringResource(R.string.season_scope_note),
                style = MaterialTheme.typography.bodyMedium,
            )
            // The click lambda survives recomposition and is rebuilt only when uriHandler or
            // officialUrl changes. linkError is not a key, so the lambda keeps the state object it
            // first captured.
            val openOfficial = remember(uriHandler, officialUrl) {
                { activitySeasonScreenOpenMdc(uriHandler, linkError, officialUrl) }
            }
            // The minimum height keeps the button at least 48dp tall as a touch target, whatever
            // its content measures.
            OutlinedButton(
                onClick = openOfficial,
                modifier = Modifier.sizeIn(minHeight = 48.dp),
                content = openOfficialButtonContent,
            )
            // Reading linkError.value here subscribes this composition to it, so a change to true
            // brings the failure text in on the next recomposition.
            if (linkError.value) {
                Text(stringResource(R.string.season_link_failure))
            }
            // A recorded check time wins over the bundled note. For example, a null
            // lastSeasonCheck with three records shows the bundled note. A null time with no
            // records shows neither line. The time is converted by currentMissouriDate before
            // formatSeasonDate renders it.
            if (lastSeasonCheck != null) {
                Text(
                    stringResource(
                        R.string.season_last_check,
                        formatSeasonDate(currentMissouriDate(lastSeasonCheck))
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
            } else if (records.isNotEmpty()) {
                Text(
                    stringResource(R.string.season_bundled),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The button fills the row's width and is disabled whenever seasonCheckEnabled is
            // false, so onCheckSeasons cannot fire then.
            OutlinedButton(
                onClick = onCheckSeasons,
                modifier = Modifier.fillMaxWidth().sizeIn(minHeight = 48.dp),
                enabled = seasonCheckEnabled,
                content = checkSeasonsButtonContent,
            )

            // Idle maps to an empty string, which the check below treats as no message at all.
            // Failed picks its wording from whether any records exist: zero records gives the
            // empty-failure text, and one or more gives the plain failure text.
            val message = when (seasonStatus) {
                SeasonRefreshStatus.Idle -> ""
                SeasonRefreshStatus.Checking -> stringResource(R.string.season_checking)
                SeasonRefreshStatus.Current -> stringResource(R.string.season_current)
                SeasonRefreshStatus.Updated -> stringResource(R.string.season_updated)
                SeasonRefreshStatus.Failed -> stringResource(
                    if (records.isEmpty()) R.string.season_check_failed_empty else R.string.season_check_failed
                )
            }
            if (message.isNotEmpty()) {
                // Announced politely by accessibility services when the status changes
                Text(
                    message,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

@Composable
internal fun LazyItemScope.SeasonRadiusItem(
    controller: CatalogLocationController,
    radius: MutableState<Int?>,
    dismissApproximate: MutableState<Boolean>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The standalone set-location button appears only in the Off state, though the banner
        // below is also given onStartLocation for its own set and request actions.
        if (controller.state == ListLocationState.Off) {
            OutlinedButton(
                onClick = controller.onStartLocation,
                modifier = Modifier.sizeIn(minHeight = 48.dp),
            ) {
                Text(stringResource(R.string.season_set_location))
            }
        }
        CatalogGpsStatusBanner(
            state = controller.state,
            dismissApproximate = dismissApproximate.value,
            onSetLocation = controller.onStartLocation,
            onOpenAppSettings = controller.onOpenAppSettings,
            onOpenLocationSettings = controller.onOpenLocationSettings,
            onRequestLocation = controller.onStartLocation,
            onSwitchToPrecise = controller.onRequestPrecise,
            onUseApproximate = { setRadius(controller, radius, dismissApproximate, null) },
            onDismissApproximate = { dismissApproximate.value = true },
            footerPendingDetail =
                if (controller.state == ListLocationState.Acquiring) {
                    stringResource(R.string.season_gps_pending)
                } else {
                    null
                },
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each option yields one chip, selected when it equals radius.value, so a radius of 10
            // highlights only the chip for 10.
            PROXIMITY_RADIUS_OPTIONS_MILES.forEach { miles ->
                CatalogFilterChip(
                    label = stringResource(R.string.catalog_filter_radius_mi, miles),
                    selected = radius.value == miles,
                    onClick = { setRadius(controller, radius, dismissApproximate, miles) },
                )
            }
        }
    }
}

private val openOfficialButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.season_rules_link))
}

private val checkSeasonsButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.season_check_updates))
}

@Composable
internal fun FindAreasLabel() {
    Text(stringResource(R.string.season_find_areas))
}

@Composable
internal fun OpenMdcLabel() {
    Text(stringResource(R.string.season_details_link))
}

@Composable
internal fun NoDatesItem() {
    Text(stringResource(R.string.season_empty_dates), style = MaterialTheme.typography.bodyMedium)
}

/** One area found for the activity: name, county and, once measured, the distance; a tap opens it. */
@Composable
internal fun SeasonAreaItem(result: SeasonAreaResult, onClick: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(result.name, style = MaterialTheme.typography.titleMedium)
            result.county?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            result.miles?.let { Text(formatProximityDistanceLabel(it), style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/**
 * Says why no area shows: the catalog is loading or unavailable, the query has not answered yet,
 * or nothing matches the season's areas, the text, the radius or the activity. With a radius it
 * offers the next wider radius and any distance.
 */
@Composable
internal fun NoActivityAreasItem(
    catalogLoading: Boolean,
    catalogRevision: String?,
    selectedMatch: SeasonAreaMatch?,
    areaQuery: String,
    radius: Int?,
    results: List<SeasonAreaResult>?,
    setRadius: (Int?) -> Unit,
) {
    val message = when {
        catalogRevision == null -> if (catalogLoading) R.string.season_areas_loading else R.string.season_areas_unavailable
        results == null -> R.string.season_areas_loading
        selectedMatch != null -> R.string.season_area_pilot_empty
        areaQuery.isNotBlank() -> R.string.area_search_no_matches
        radius != null -> R.string.catalog_no_results_proximity_only
        else -> R.string.season_areas_empty
    }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(stringResource(message), style = MaterialTheme.typography.bodyMedium)
        if (radius != null && results != null) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PROXIMITY_RADIUS_OPTIONS_MILES.firstOrNull { it > radius }?.let { wider ->
                    TextButton(onClick = { setRadius(wider) }) { Text(stringResource(R.string.catalog_recovery_expand_radius)) }
                }
                TextButton(onClick = { setRadius(null) }) { Text(stringResource(R.string.catalog_recovery_any_distance)) }
            }
        }
    }
}

/**
 * Heads the found areas while one season filters them: the season, the note that its areas come
 * from a reviewed pilot list and when they were verified, the season's official page, and Clear,
 * which hands null to onSelect to drop the filter.
 */
@Composable
internal fun SeasonAreaFilterItem(
    season: SeasonRecord,
    match: SeasonAreaMatch,
    onOpenRules: () -> Unit,
    onSelect: (String?) -> Unit,
    linkError: Boolean,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(stringResource(R.string.season_area_rules), style = MaterialTheme.typography.labelLarge)
            Text(season.title, style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.season_area_pilot), style = MaterialTheme.typography.bodyMedium)
            Text(stringResource(R.string.season_area_reviewed), style = MaterialTheme.typography.bodySmall)
            Text(stringResource(R.string.season_verified, formatSeasonDate(match.verifiedAt)), style = MaterialTheme.typography.bodySmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onOpenRules, modifier = Modifier.sizeIn(minHeight = 48.dp)) { Text(stringResource(R.string.season_rules_link)) }
                TextButton(onClick = { onSelect(null) }, modifier = Modifier.sizeIn(minHeight = 48.dp)) { Text(stringResource(R.string.season_area_clear)) }
            }
            if (linkError) Text(stringResource(R.string.season_link_failure))
        }
    }
}
