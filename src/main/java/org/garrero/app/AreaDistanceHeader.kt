/*
 * Draws the distance part of an area's details header: the straight-line distance from the fix to
 * the area's point, with a note on its scope, and the control that measures it. Not measuring, a
 * "show distance" button measures from the current location; it is left out while the distance
 * comes from the trail map's live fix rather than from a measurement. Measuring, the location
 * banner tells what location still lacks, and "stop" ends the measurement; the last distance stays.
 */
package org.garrero.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
internal fun AreaDistanceHeader(
    areaPoint: GeoPoint,
    distanceFix: UserFix?,
    isMeasuringDistance: Boolean,
    isMeasuredDistance: Boolean,
    distanceLocation: CatalogLocationController,
    onMeasureCurrentLocation: () -> Unit,
    onStopMeasuring: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (distanceFix != null) {
            val miles = distanceMilesBetween(distanceFix.lon, distanceFix.lat, areaPoint.lon, areaPoint.lat)
            Text(
                text = formatProximityDistanceLabel(miles),
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
            Text(
                text = stringResource(
                    if (distanceFix.isApproximateOnly) R.string.area_distance_approximate_scope else R.string.area_distance_scope,
                ),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        if (isMeasuringDistance) {
            // An approximate fix is told by the scope line above, so the banner leaves it out.
            CatalogGpsStatusBanner(
                state = distanceLocation.state,
                dismissApproximate = true,
                onSetLocation = onMeasureCurrentLocation,
                onOpenAppSettings = distanceLocation.onOpenAppSettings,
                onOpenLocationSettings = distanceLocation.onOpenLocationSettings,
                onRequestLocation = onMeasureCurrentLocation,
                onSwitchToPrecise = distanceLocation.onRequestPrecise,
                onUseApproximate = onStopMeasuring,
                onDismissApproximate = {},
                footerPendingDetail = stringResource(R.string.area_gps_acquiring),
            )
            // While a fix is pending the banner's own cancel stops the measurement.
            if (distanceLocation.state != ListLocationState.Acquiring) {
                TextButton(
                    onClick = onStopMeasuring,
                    modifier = Modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp),
                ) {
                    Text(stringResource(R.string.area_gps_action_stop))
                }
            }
        } else if (distanceFix == null || isMeasuredDistance) {
            OutlinedButton(
                onClick = onMeasureCurrentLocation,
                modifier = Modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp),
            ) {
                Text(stringResource(R.string.area_show_distance))
            }
        }
    }
}
