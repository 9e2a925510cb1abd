/*
 * Wraps the filtered-empty message in a full-width outlined card so it can sit as one entry of a
 * lazy list. The caller supplies the border colour, and every other argument goes straight to the
 * card content.
 */
package org.garrero.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The LazyItemScope receiver limits use to a lazy list item block; it is not otherwise used.
 */
@Composable
internal fun LazyItemScope.ProgramsFilteredEmptyItem(
    cardBorderColor: Color,
    filters: ProgramsFilterState,
    onClearFilters: () -> Unit,
    query: String,
    onQueryChange: (String) -> Unit,
    searchFocusRequester: FocusRequester,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, cardBorderColor),
    ) {
        // Material3 Card content runs in a ColumnScope, which satisfies the receiver this content
        // function needs.
        ProgramsFilteredEmptyCardContent(
            filters = filters,
            onClearFilters = onClearFilters,
            query = query,
            onQueryChange = onQueryChange,
            searchFocusRequester = searchFocusRequester
        )
    }
}
