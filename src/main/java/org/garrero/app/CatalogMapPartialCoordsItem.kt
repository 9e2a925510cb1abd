/*
 * Draws a small note under the map from a plural resource filled with the mapped, total and
 * unmapped counts. The caller supplies the mapped and unmapped counts, and the total comes from
 * the loaded uiState.
 */
package org.garrero.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource

/**
 * Note under the map telling how many loaded items are mapped and how many are not.
 */
internal class CatalogMapPartialCoordsItem(
    private val unmappedCount: Int,
    private val integerFormat: java.text.NumberFormat,
    private val mappedCount: Int,
    private val uiState: CatalogUiState,
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") itemScope: LazyItemScope) {
        // unmappedCount picks the plural form, and the three formatted numbers fill the arguments
        // in the order mapped, total, unmapped, for example 7, 10, 3. The cast throws unless
        // uiState is Loaded.
        Text(
            text = pluralStringResource(
                R.plurals.catalog_map_partial_coords_note,
                unmappedCount,
                integerFormat.format(mappedCount),
                integerFormat.format((uiState as CatalogUiState.Loaded).items.size),
                integerFormat.format(unmappedCount),
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
