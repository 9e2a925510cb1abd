/*
 * Forwards the modifier, string and selectTrailFromMap to the supplied renderer, always passing
 * false as its flag.
 */
package org.garrero.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class TrailRowContent(
    private val renderer: @Composable (Modifier, String, Boolean, (String) -> Unit) -> Unit,
    private val selectTrailFromMap: (String) -> Unit,
) {
    @Composable
    fun Content(mod: Modifier, cd: String) {
        renderer(mod, cd, false, selectTrailFromMap)
    }
}
