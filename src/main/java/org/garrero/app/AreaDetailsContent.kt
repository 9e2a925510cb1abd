/*
 * Builds the details header for one area as lazy-list item content: a back button, the area name
 * as a focusable heading, an optional counties line, a distance section when the area has a
 * location, and the action row. The caller passes every value and callback in through the
 * constructor, so the class holds no state of its own. The caller owns the two MutableState
 * values. This code reads measuredFix and writes measuringDistance when the user picks a way to
 * measure. That write is paired with starting or stopping distanceLocation, so the flag and the
 * location updates stay in step.
 */
package org.garrero.app

import android.net.Uri
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

internal class AreaDetailsContent(
    private val backLabel: String,
    private val onBack: () -> Unit,
    private val area: AreaSummary,
    private val headingFocus: FocusRequester,
    private val areaPoint: GeoPoint?,
    private val distanceFix: UserFix?,
    private val mapFix: UserFix?,
    private val distanceLocation: CatalogLocationController,
    private val measuringDistance: MutableState<Boolean>,
    private val isSaved: Boolean,
    private val onToggleSave: () -> Unit,
    private val onLaunchDirections: (Uri) -> Boolean,
    private val onLaunchShare: (String, String) -> Boolean,
    private val brochureUrl: String?,
    private val onLaunchExternalUrl: (Uri) -> Boolean,
    private val backToPrograms: Boolean,
    private val measuredFix: MutableState<UserFix?>,
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: LazyItemScope) {
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            TextButton(
                onClick = onBack,
                modifier = Modifier
                    .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
                    .semantics {
                        // Screen readers announce backLabel instead of the button's visible
                        // content.
                        contentDescription = backLabel
                    },
                contentPadding = PaddingValues(
                    start = 0.dp,
                    top = 8.dp,
                    end = 12.dp,
                    bottom = 8.dp,
                ),
            ) {
                // backToPrograms is passed straight through to BackButtonContent, which draws the
                // button's content.
                BackButtonContent(backToPrograms = backToPrograms)
            }
            Text(
                text = area.name,
                style = MaterialTheme.typography.headlineMedium,
                modifier = Modifier
                    .semantics { heading() }
                    .focusRequester(headingFocus)
                    .focusable(),
            )
            // The value is keyed on area.counties, so it is formatted again only when that list
            // changes.
            val countiesLabel = remember(area.counties) { formatCountiesDisplay(area.counties) }
            // A null result leaves out the counties line altogether.
            if (countiesLabel != null) {
                Text(
                    text = countiesLabel,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Without a location for the area there is nothing to measure from, so the distance
            // section is left out.
            if (areaPoint != null) {
                AreaDistanceHeader(
                    areaPoint = areaPoint,
                    distanceFix = distanceFix,
                    isMeasuringDistance = measuringDistance.value,
                    isMeasuredDistance =
                        measuredFix.value != null && mapFix == null,
                    distanceLocation = distanceLocation,
                    onMeasureCurrentLocation = {
                        measuringDistance.value = true
                        distanceLocation.onStartLocation()
                    },
                    onStopMeasuring = {
                        measuringDistance.value = false
                        distanceLocation.onStopLocation()
                    },
                )
            }
            // The action row is always shown, whether or not the area has a location.
            AreaActionRow(
                area = area,
                isSaved = isSaved,
                onToggleSave = onToggleSave,
                onLaunchDirections = onLaunchDirections,
                onLaunchShare = onLaunchShare,
                brochureUrl = brochureUrl,
                onLaunchExternalUrl = onLaunchExternalUrl,
            )
        }
    }
}
