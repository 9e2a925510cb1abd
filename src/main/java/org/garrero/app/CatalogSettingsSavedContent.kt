/*
 * Draws a saved-value entry inside a flow row: a label with end padding, then the value in a
 * stronger title style, as two separate items that the row can wrap apart when space runs out.
 */
package org.garrero.app

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

internal class CatalogSettingsSavedContent(
    private val savedValue: String?,
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: FlowRowScope) {
        Text(
            text = stringResource(R.string.catalog_settings_saved_label),
            modifier = Modifier.padding(end = 12.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface,
        )
        // savedValue must be non-null when this composes; the non-null assertion throws
        // NullPointerException otherwise.
        Text(
            text = savedValue!!,
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.onSurface,
        )
    }
}
