/*
 * Draws the map-view card for loaded items that have no coordinates. It passes the card the loaded
 * item count and a callback that sets the view mode to list.
 */
package org.garrero.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Map-view card for loaded catalog items without coordinates; its action switches to the
 * list view.
 */
internal class CatalogMapNoCoordsItem(
    private val uiState: CatalogUiState,
    private val cardBorderColor: Color,
    private val onViewModeChange: (CatalogViewMode) -> Unit,
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") itemScope: LazyItemScope) {
        // uiState must be Loaded or the cast throws ClassCastException. The count is the size of
        // the whole loaded list.
        CatalogMapNoCoordsCard(
            (uiState as CatalogUiState.Loaded).items.size,
            cardBorderColor,
            { onViewModeChange(CatalogViewMode.LIST) },
        )
    }
}
