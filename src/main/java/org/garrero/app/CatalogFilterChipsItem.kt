/*
 * Renders the catalog's row of quick filter toggles as a wrapping flow of chips: a near-me
 * proximity chip, an optional with-trails chip and a saved-items chip. All selection state is read
 * from the passed CatalogFilterState and never changed here. Each chip reports taps through its
 * callback, and the caller is expected to rebuild this item with the new state. Chips wrap onto
 * extra lines with 8dp gaps when the row is too narrow.
 */
package org.garrero.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.text.NumberFormat

internal class CatalogFilterChipsItem(
    private val effectiveFilters: CatalogFilterState,
    private val onSelectRadius: (Int?) -> Unit,
    private val catalogHasTrails: Boolean,
    private val onSelectTrailFilter: (TrailFilter) -> Unit,
    private val savedInCatalogCount: Int,
    private val integerFormat: NumberFormat,
    private val onToggleSavedOnly: () -> Unit,
) {

    @Composable
    fun LazyItemScope.invoke() {

        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val nearbyLabel = stringResource(R.string.catalog_filter_near_me)
            // The click lambda is remembered, keyed on the filters and the callback. It is rebuilt
            // only when either changes, and it reads the filter state captured at that time.
            CatalogFilterChip(
                label = nearbyLabel,
                selected = effectiveFilters.isProximityActive,
                onClick = remember(effectiveFilters, onSelectRadius) {
                    {
                        // Acts as a toggle. An active proximity filter is cleared by passing null;
                        // otherwise a radius of DEFAULT_PROXIMITY_RADIUS_MILES (25) is selected.
                        if (effectiveFilters.isProximityActive) {
                            onSelectRadius(null)
                        } else {
                            onSelectRadius(DEFAULT_PROXIMITY_RADIUS_MILES)
                        }
                    }
                },
                leadingContent = {
                    ProximityChipIcon(effectiveFilters)
                },
            )
            // The trails chip is rendered only when catalogHasTrails is true and is skipped
            // entirely otherwise.
            if (catalogHasTrails) {
                val withTrailsLabel = stringResource(R.string.area_filter_with_trails)
                CatalogFilterChip(
                    label = withTrailsLabel,
                    selected = effectiveFilters.trailFilter.isActive,
                    onClick = remember(effectiveFilters, onSelectTrailFilter) {
                        {
                            // Any active trail filter, a length bucket included, is reset to ALL
                            // on tap, while an inactive one becomes ANY_TRAIL.
                            if (effectiveFilters.trailFilter.isActive) {
                                onSelectTrailFilter(TrailFilter.ALL)
                            } else {
                                onSelectTrailFilter(TrailFilter.ANY_TRAIL)
                            }
                        }
                    },
                )
            }
            // With a positive count, the label embeds the count formatted by integerFormat, so
            // 1200 shows as 1,200 under a US English format. Zero or a negative count shows the
            // plain label.
            val savedFilterLabel = if (savedInCatalogCount > 0) {
                stringResource(
                    R.string.catalog_filter_saved_count,
                    integerFormat.format(savedInCatalogCount),
                )
            } else {
                stringResource(R.string.catalog_filter_saved)
            }
            // The plural form is chosen by the raw count, while the number shown uses the
            // formatted text. For zero or below, no content description is passed.
            val savedFilterContentDescription = if (savedInCatalogCount > 0) {
                pluralStringResource(
                    R.plurals.catalog_filter_saved_cd,
                    savedInCatalogCount,
                    integerFormat.format(savedInCatalogCount),
                )
            } else {
                null
            }
            // Unlike the other chips, this one passes onToggleSavedOnly straight through, so the
            // caller decides the new savedOnly value.
            CatalogFilterChip(
                label = savedFilterLabel,
                selected = effectiveFilters.savedOnly,
                onClick = onToggleSavedOnly,
                contentDescription = savedFilterContentDescription,
                leadingContent = {
                    SavedChipIcon(effectiveFilters)
                },
            )
        }
    }
}
