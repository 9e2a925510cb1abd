/*
 * Lays out the date-window chips for one lazy-list item by placing ProgramsDateWindowChips inside
 * a FlowRow and passing it the filter state and both callbacks unchanged.
 */
package org.garrero.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Date-window chip row wrapped in a full-width [FlowRow] with 8.dp spacing both ways;
 *  the chips content also receives the clear-filters callback. */
internal class ProgramsFilterChipsItem(
    private val filters: ProgramsFilterState,
    private val onToggleDateWindow: (ProgramDateWindow) -> Unit,
    private val onClearFilters: () -> Unit,
) {

    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun Content(itemScope: LazyItemScope) {
        // fillMaxWidth makes the row as wide as the list item, so the chips wrap at the list's
        // edge rather than at their own combined width.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Passing this FlowRowScope emits the chips as direct children of the row, so they
            // wrap together, and any filter change goes back to the caller through the forwarded
            // callbacks.
            ProgramsDateWindowChips(filters, onToggleDateWindow, onClearFilters).Content(this)
        }
    }
}
