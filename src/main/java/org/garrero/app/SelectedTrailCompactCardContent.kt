/*
 * Draws the compact selected-trail card as two items inside a FlowRow. The first item is a text
 * column with the trail name and its length. The second is a button that runs the show-all-trails
 * callback. The constructor takes the trail, the callback and the name-line setting, and Content
 * reads them on every recomposition.
 */
package org.garrero.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

class SelectedTrailCompactCardContent(
    private val onShowAllTrails: () -> Unit,
    private val trail: PreparedTrail,
    private val compactNameLines: Boolean,
) {
    /**
     * Content is declared on FlowRowScope, so it can be called only inside a FlowRow. There the
     * row may wrap the button below the column when space is narrow.
     */
    @Composable
    fun FlowRowScope.Content() {
        // Merging descendants makes the name and length a single accessibility node. The polite
        // live region lets screen readers announce it when the selected trail changes.
        Column(
            modifier = Modifier
                .padding(end = 8.dp)
                .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // With compactNameLines true, the name keeps to one line, otherwise two, and
            // ellipsizes beyond that.
            Text(
                text = trail.displayName,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = if (compactNameLines) 1 else 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleSmall,
            )
            // When formattedMiles is null, the fallback string shows. Otherwise the value fills
            // the mileage string resource's placeholder.
            Text(
                text = trail.formattedMiles?.let { miles ->
                    stringResource(R.string.area_trail_gis_mileage, miles)
                } ?: stringResource(R.string.area_trails_length_unavailable),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The minimum size of 48dp by 48dp keeps the touch target at least that large even if the
        // label is small.
        TextButton(
            onClick = onShowAllTrails,
            modifier = Modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp),
            content = {
                showAllTrailsLabel()
            }
        )

    }
}

// The show-all button's label.
@Composable
private fun showAllTrailsLabel() {
    Text(stringResource(R.string.area_trails_show_all))
}
