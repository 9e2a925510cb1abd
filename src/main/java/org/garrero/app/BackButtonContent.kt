/*
 * Draws the content of the back button in an area's details: a back arrow, then the short visible
 * label for where going back leads, Programs or the results.
 */
package org.garrero.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.BackButtonContent(backToPrograms: Boolean) {
    // The arrow is decorative: the button's content description says where back leads.
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = null,
        modifier = Modifier.padding(end = 6.dp).size(20.dp),
    )
    with(AreaBackToggleLabel(backToPrograms)) { Label() }
}
