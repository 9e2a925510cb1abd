/*
 * Emits the date-window chips of the programs list into a flow row: This week and This weekend,
 * at most one selected, plus a clear-filters button while any programs filter is in use. Each
 * chip only reports its window; the caller decides what a toggle does.
 */
package org.garrero.app

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** Date-window chips and, when some filter is active, the clear-filters button. */
internal class ProgramsDateWindowChips(
    private val filters: ProgramsFilterState,
    private val onToggleDateWindow: (ProgramDateWindow) -> Unit,
    private val onClearFilters: () -> Unit,
) {

    @Composable
    fun Content(flowRowScope: FlowRowScope) {
        CatalogFilterChip(
            label = stringResource(R.string.programs_filter_this_week),
            selected = filters.dateWindow == ProgramDateWindow.THIS_WEEK,
            onClick = { onToggleDateWindow(ProgramDateWindow.THIS_WEEK) },
        )
        CatalogFilterChip(
            label = stringResource(R.string.programs_filter_this_weekend),
            selected = filters.dateWindow == ProgramDateWindow.THIS_WEEKEND,
            onClick = { onToggleDateWindow(ProgramDateWindow.THIS_WEEKEND) },
        )
        // Any filter counts, the sheet's and the radius included, so this one button clears them
        // all.
        if (filters.isActive) {
            TextButton(
                onClick = onClearFilters,
                modifier = Modifier.sizeIn(minHeight = 48.dp),
            ) {
                ClearFiltersLabel()
            }
        }
    }
}
