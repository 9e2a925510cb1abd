/*
 * Draws the label inside an area's closure or notice pill. A closure's label sits on the pill's
 * solid fill, so it takes a color that reads on that fill; a notice's label sits inside the amber
 * outline, so it takes the outline's amber, darkened on a light background.
 */
package org.garrero.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun AreaClosureBadgeContent(darkBackground: Boolean, badgeLabel: String) =
    AreaBadgeLabel(badgeLabel, Color(if (darkBackground) 0xFF3B0B0B else 0xFFFFFFFF))

@Composable
internal fun AreaClosureOutlineBadgeContent(darkBackground: Boolean, badgeLabel: String) =
    AreaBadgeLabel(badgeLabel, Color(if (darkBackground) 0xFFD8AE5E else 0xFF7A520C))

@Composable
private fun AreaBadgeLabel(badgeLabel: String, color: Color) {
    Text(
        text = badgeLabel,
        color = color,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
    )
}
