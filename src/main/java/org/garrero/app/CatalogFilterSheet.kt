/*
 * The catalog's filter sheet: a modal bottom sheet with four groups, activities, distance, saved
 * areas and trail length, each a heading, a helper line and a wrapping row of chips. The filters
 * belong to the caller and every chip only reports its tap. Clear filters shows while any filter
 * is on; Done, a swipe or the scrim closes the sheet.
 */
package org.garrero.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.text.NumberFormat

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CatalogFilterSheet(
    filters: CatalogFilterState,
    savedInCatalogCount: Int,
    integerFormat: NumberFormat,
    onToggleActivity: (ActivityFilter) -> Unit,
    onSetRadius: (Int?) -> Unit,
    onToggleSavedOnly: () -> Unit,
    onSetTrailFilter: (TrailFilter) -> Unit,
    onClearFilters: () -> Unit,
    onDismiss: () -> Unit,
) {
    val title = stringResource(R.string.catalog_filter_sheet_title)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 24.dp, end = 24.dp, bottom = 24.dp)
                .semantics { paneTitle = title },
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(title, Modifier.semantics { heading() }, style = MaterialTheme.typography.titleLarge)
            FilterGroup(R.string.catalog_filter_activities_heading, R.string.catalog_filter_activities_helper) {
                ActivityFilter.entries.forEach { activity ->
                    CatalogFilterChip(
                        label = activityFilterLabel(activity),
                        selected = activity in filters.activities,
                        onClick = { onToggleActivity(activity) },
                    )
                }
            }
            FilterGroup(R.string.catalog_filter_distance_heading, R.string.catalog_filter_distance_helper) {
                CatalogFilterChip(
                    label = stringResource(R.string.catalog_filter_any_distance),
                    selected = filters.radiusMiles == null,
                    onClick = { onSetRadius(null) },
                )
                PROXIMITY_RADIUS_OPTIONS_MILES.forEach { miles ->
                    CatalogFilterChip(
                        label = stringResource(R.string.catalog_filter_radius_mi, miles),
                        selected = filters.radiusMiles == miles,
                        onClick = { onSetRadius(miles) },
                    )
                }
            }
            FilterGroup(R.string.catalog_filter_saved_heading, R.string.catalog_filter_saved_helper) {
                CatalogFilterChip(
                    label = if (savedInCatalogCount > 0) {
                        stringResource(R.string.catalog_filter_saved_only_count, integerFormat.format(savedInCatalogCount))
                    } else {
                        stringResource(R.string.catalog_filter_saved_only)
                    },
                    selected = filters.savedOnly,
                    onClick = onToggleSavedOnly,
                )
            }
            FilterGroup(R.string.catalog_filter_trails_heading, R.string.catalog_filter_trails_helper) {
                TrailFilter.entries.forEach { trail ->
                    CatalogFilterChip(
                        label = trailFilterLabel(trail),
                        selected = filters.trailFilter == trail,
                        onClick = { onSetTrailFilter(trail) },
                    )
                }
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                if (filters.hasAnyActiveFilter) {
                    TextButton(onClick = onClearFilters, modifier = Modifier.sizeIn(minHeight = 48.dp)) {
                        Text(stringResource(R.string.catalog_filter_clear))
                    }
                }
                Spacer(Modifier.weight(1f))
                Button(onClick = onDismiss, modifier = Modifier.sizeIn(minHeight = 48.dp)) {
                    Text(stringResource(R.string.catalog_filter_done))
                }
            }
        }
    }
}

/** A heading, its helper line and the group's chips, wrapping with 8dp gaps. */
@Composable
private fun FilterGroup(headingRes: Int, helperRes: Int, chips: @Composable FlowRowScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(stringResource(headingRes), Modifier.semantics { heading() }, style = MaterialTheme.typography.titleSmall)
        Text(
            stringResource(helperRes),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = chips,
        )
    }
}
