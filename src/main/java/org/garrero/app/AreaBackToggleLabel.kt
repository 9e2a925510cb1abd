/*
 * Shows a back label whose string resource depends on whether going back returns to programs or to
 * results.
 */
package org.garrero.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics

internal class AreaBackToggleLabel(private val backToPrograms: Boolean) {
    @Composable
    fun RowScope.Label() {
        val label = stringResource(
            if (backToPrograms) R.string.area_back_to_programs_visual else R.string.area_back_to_results_visual,
        )
        Text(
            text = label,
            modifier = Modifier.clearAndSetSemantics {},
        )
    }
}
