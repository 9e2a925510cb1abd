/*
 * Renders the optional action buttons inside a FlowRow of the programs list header. Which buttons
 * appear is decided on each recomposition from the filter state and the current query. Clearing
 * filters is left entirely to the caller's callback. Clearing the query both empties it through
 * onQueryChange and asks the search field to take focus again.
 */
package org.garrero.app

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

/** Filter-row actions: clear the active filters, and clear a non-blank search query
 * while moving focus back to the search field. */
internal class ProgramsFlowRowContent(
    private val filters: ProgramsFilterState,
    private val onClearFilters: () -> Unit,
    private val query: String,
    private val onQueryChange: (String) -> Unit,
    private val searchFocusRequester: FocusRequester,
) {

    @Composable
    fun Content(flowRowScope: FlowRowScope) {
        // Visibility follows isActive on each recomposition, so the button disappears once the
        // caller's cleared filter state arrives.
        if (filters.isActive) {
            OutlinedButton(
                onClick = onClearFilters,
                modifier = Modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp),
            ) {
                Text("Clear filters")
            }
        }
        // Whitespace does not count as a query. For example, "  " shows no button, while " a"
        // shows it.
        if (query.isNotBlank()) {
            // The lambda is rebuilt only when the scope or onQueryChange changes, so onClick stays
            // the same object while the user types.
            val onClearQuery: () -> Unit = remember(flowRowScope, onQueryChange) {
                {
                    // The query is emptied first. Once the blank query comes back as a parameter,
                    // this button is dropped on the next recomposition.
                    onQueryChange("")
                    // Focus request can fail if the search field is not attached
                    runCatching { searchFocusRequester.requestFocus() }
                }
            }
            TextButton(
                onClick = onClearQuery,
                modifier = Modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp),
            ) {
                Text("Clear search")
            }
        }
    }
}
