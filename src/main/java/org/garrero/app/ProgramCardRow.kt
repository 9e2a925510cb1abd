/*
 * Draws one row of a program list entry: a small pine icon, the area name taking the remaining
 * width, and a trailing arrow. Only program.areaName is read from the item, and the row itself
 * sets no click handling.
 */
package org.garrero.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp

@Composable
internal fun ProgramCardRow(program: ProgramListItem) {
    // Children sit 8dp apart inside 12dp side padding, and CenterVertically lines up the 16dp
    // icon, the text and the 18dp arrow.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon gets the primary color and a fixed 16dp size, so it never shrinks when the name
        // is long.
        ProgramAreaPineIcon(
            MaterialTheme.colorScheme.primary,
            Modifier.size(16.dp),
        )

        // Area name and arrow are removed from the semantics tree.
        Text(
            text = program.areaName.orEmpty(),
            modifier = Modifier
                .weight(1f)
                .clearAndSetSemantics {},
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurface,
        )

        // Because the text takes weight(1f), this arrow is pushed to the end edge, and the
        // auto-mirrored vector flips in right-to-left layouts.
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier
                .size(18.dp)
                .clearAndSetSemantics {},
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
