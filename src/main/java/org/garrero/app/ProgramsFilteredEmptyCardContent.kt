/*
 * Renders the message shown when the filters leave no programs: a title, an explanatory body, and
 * a wrapping row of follow-up controls, stacked in a padded column. The filter state, the search
 * query and their callbacks pass through unchanged to the flow content, so this layer holds no
 * state of its own.
 */
package org.garrero.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Declared on ColumnScope, so it can only be called from a column-like parent such as a Card body.
 * The receiver itself is not used.
 */
@Composable
internal fun ColumnScope.ProgramsFilteredEmptyCardContent(
    filters: ProgramsFilterState,
    onClearFilters: () -> Unit,
    query: String,
    onQueryChange: (String) -> Unit,
    searchFocusRequester: FocusRequester,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.programs_filtered_empty_title),
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurface,
        )
        Text(
            text = stringResource(R.string.programs_filtered_empty_body),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // FlowRow wraps the controls onto extra lines when they exceed the card width, with 8dp
        // spacing in both directions.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            ProgramsFlowRowContent(
                filters = filters,
                onClearFilters = onClearFilters,
                query = query,
                onQueryChange = onQueryChange,
                searchFocusRequester = searchFocusRequester
            ).Content(this)
        }
    }
}
