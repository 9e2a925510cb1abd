/*
 * Renders one removable chip per filter currently in effect, plus a clear-all button, in a
 * wrapping flow row with 8dp gaps. Chips appear in a fixed order: radius first, then selected
 * activities in enum declaration order, then a trail length bucket. Each remove action calls back
 * with the value that undoes only that filter. The filter state itself is only read here.
 */
package org.garrero.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

internal class CatalogActiveFilterChipsItem(
    private val effectiveFilters: CatalogFilterState,
    private val onToggleActivity: (ActivityFilter) -> Unit,
    private val onSelectTrailFilter: (TrailFilter) -> Unit,
    private val onClearFilters: () -> Unit,
    private val onSelectRadius: (Int?) -> Unit,
) {

    @Composable
    fun LazyItemScope.invoke() {

        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val radius = effectiveFilters.radiusMiles
            // A null radius means no proximity filter, so no chip is shown. The label shows the
            // radius, and removing the chip passes null.
            if (radius != null) {
                val withinLabel = stringResource(
                    R.string.catalog_chip_within_miles,
                    radius,
                )
                RemovableFilterChip(
                    label = withinLabel,
                    onRemove = remember(onSelectRadius) {
                        {
                            onSelectRadius(null)
                        }
                    },
                )
            }

            // Iterating all entries rather than the selected set keeps chip order fixed regardless
            // of the order in which activities were picked. The remember key includes the ordinal,
            // so each activity keeps its own cached remove lambda.
            ActivityFilter.entries.forEach { activity ->
                if (activity in effectiveFilters.activities) {
                    RemovableFilterChip(
                        label = activityFilterLabel(activity),
                        onRemove = remember(onToggleActivity, activity.ordinal) {
                            {
                                // Removal toggles the activity, which deselects it because the
                                // check above ensures it is currently selected.
                                onToggleActivity(activity)
                            }
                        },
                    )
                }
            }

            // Only length-bucket trail filters get a chip, so other trail values yield none here.
            // Removing the chip resets the trail filter to ALL.
            if (effectiveFilters.trailFilter.isLengthBucket) {
                val trailLabel = stringResource(
                    R.string.catalog_chip_trail_prefix,
                    trailFilterLabel(effectiveFilters.trailFilter),
                )
                RemovableFilterChip(
                    label = trailLabel,
                    onRemove = remember(onSelectTrailFilter) {
                        {
                            onSelectTrailFilter(TrailFilter.ALL)
                        }
                    },
                )
            }
            // Calls onClearFilters. The size modifier keeps a touch target of at least 48dp by
            // 48dp.
            TextButton(
                onClick = onClearFilters,
                modifier = Modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp),
            ) {
                Text(stringResource(R.string.catalog_filter_clear))
            }
        }
    }
}
