/*
 * Renders the body of a catalog settings sheet as a composable function object. It shows a loading
 * or unavailable message, or, once the catalog is loaded, a column of fact rows covering scope,
 * dates, and area, trail and activity counts. When update controls are supplied, a full-width
 * check button and a status line follow, whatever the catalog state. The state, formatter and
 * controls are fixed at construction, so showing a different state means composing a new instance
 * with new arguments.
 */
package org.garrero.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.text.NumberFormat

internal class CatalogSettingsSheetBody(
    private val uiState: CatalogUiState,
    private val integerFormat: NumberFormat,
    private val areasUpdate: AreasUpdateControls?,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The Loaded branch reads the catalog metadata through the bound value state; Loading
            // and Unavailable each render a single muted message instead.
            when (val state = uiState) {
                CatalogUiState.Loading -> Text(
                    text = stringResource(R.string.catalog_settings_catalog_loading),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                CatalogUiState.Unavailable -> Text(
                    text = stringResource(R.string.catalog_settings_catalog_unavailable),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                is CatalogUiState.Loaded -> {
                    val meta = state.meta
                    // The scope comes from both the catalog revision and the total area count, and
                    // it only picks which label string is shown.
                    val scope = catalogScopeOf(
                        meta.revision,
                        meta.totalAreaCount,
                    )
                    // A when expression over the scope must be exhaustive, so adding a
                    // CatalogScope value will not compile until it gets a label here.
                    val scopeLabel = when (scope) {
                        CatalogScope.STATEWIDE -> stringResource(R.string.catalog_scope_statewide)
                        CatalogScope.PACIFIC_PILOT -> stringResource(R.string.catalog_scope_pilot)
                        CatalogScope.OFFLINE_GENERIC -> stringResource(R.string.catalog_scope_generic)
                    }
                    // The verification time is preferred and the publish time is the fallback.
                    // listingDate reruns only when that chosen key changes. A null result shows
                    // the date-unavailable string, which is resolved outside remember.
                    val formattedDate = remember(meta.areasVerifiedAt ?: meta.publishedAt) {
                        listingDate(meta.areasVerifiedAt ?: meta.publishedAt)
                    } ?: stringResource(R.string.catalog_settings_date_unavailable)
                    // Both counts must be positive to show figures, so 120 trails counted in 0
                    // areas still reads as no trails.
                    val trailsValue = if (meta.totalTrailCount > 0 && meta.areasWithTrailsCount > 0) {
                        stringResource(
                            R.string.catalog_settings_trails_value,
                            integerFormat.format(meta.totalTrailCount),
                            integerFormat.format(meta.areasWithTrailsCount),
                        )
                    } else {
                        stringResource(R.string.catalog_settings_trails_none)
                    }
                    // With 40 of 50 areas having activities, the partial string is used with 40
                    // and 50. With 50 of 50, the full-value string gets the same arguments.
                    val activitiesValue = if (meta.areasWithActivitiesCount < meta.totalAreaCount) {
                        stringResource(
                            R.string.catalog_settings_activities_partial,
                            integerFormat.format(meta.areasWithActivitiesCount),
                            integerFormat.format(meta.totalAreaCount),
                        )
                    } else {
                        stringResource(
                            R.string.catalog_settings_activities_value,
                            integerFormat.format(meta.areasWithActivitiesCount),
                            integerFormat.format(meta.totalAreaCount),
                        )
                    }
                    SettingsFactRow(stringResource(R.string.catalog_settings_scope_label), scopeLabel)
                    // The label follows the same rule as the date: the verified label appears only
                    // when areasVerifiedAt exists, otherwise the generic date label names the
                    // publish time.
                    SettingsFactRow(
                        stringResource(
                            if (meta.areasVerifiedAt == null) {
                                R.string.catalog_settings_date_label
                            } else {
                                R.string.catalog_settings_areas_verified
                            },
                        ),
                        formattedDate,
                    )
                    // The last-check row is added only when a check time exists; it is converted
                    // to a Missouri date before formatting.
                    meta.lastAreasCheckAt?.let { lastAreasCheckAt ->
                        SettingsFactRow(
                            stringResource(R.string.catalog_settings_areas_last_check),
                            formatSeasonDate(currentMissouriDate(lastAreasCheckAt)),
                        )
                    }
                    SettingsFactRow(
                        stringResource(R.string.catalog_settings_areas_label),
                        integerFormat.format(meta.totalAreaCount),
                    )
                    SettingsFactRow(
                        stringResource(R.string.catalog_settings_trails_label),
                        trailsValue,
                    )
                    SettingsFactRow(
                        stringResource(R.string.catalog_settings_activities_label),
                        activitiesValue,
                    )
                }
            }

            // Sits outside the state switch, so a check can still be started while the catalog is
            // loading or unavailable.
            areasUpdate?.let { controls ->
                OutlinedButton(
                    onClick = controls.onCheck,
                    enabled = !controls.busy,
                    modifier = Modifier
                        .fillMaxWidth()
                        .sizeIn(minHeight = 48.dp),
                ) {
                    Text(stringResource(R.string.catalog_settings_areas_check))
                }

                // Idle maps to null, so no status line is drawn until a check has started.
                val messageRes = when (controls.status) {
                    AreasRefreshStatus.Idle -> null
                    AreasRefreshStatus.Checking -> R.string.catalog_settings_areas_checking
                    AreasRefreshStatus.Current -> R.string.catalog_settings_areas_current
                    AreasRefreshStatus.Updated -> R.string.catalog_settings_areas_updated
                    // A failed check reads differently depending on whether cached data is still shown.
                    AreasRefreshStatus.Failed -> if (uiState is CatalogUiState.Loaded) {
                        // Failed with a loaded catalog picks the cached-data message; any other
                        // state picks the empty message.
                        R.string.catalog_settings_areas_failed_cached
                    } else {
                        R.string.catalog_settings_areas_failed_empty
                    }
                }
                if (messageRes != null) {
                    Text(
                        text = stringResource(messageRes),
                        modifier = Modifier.semantics {
                            // A polite live region lets screen readers announce status changes
                            // without interrupting current speech.
                            liveRegion = LiveRegionMode.Polite
                        },
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}
