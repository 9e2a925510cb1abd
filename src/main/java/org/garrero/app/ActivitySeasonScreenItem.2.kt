/*
 * Renders one lazy-list item for choosing where and how far to search: a location prompt, a GPS
 * status banner and a row of radius chips. The controller supplies the current location state and
 * every location action. The caller owns the radius and approximate-dismissal states, which this
 * item both reads and writes. Radius changes from the chips and from the banner's approximate
 * option all pass through setRadius together with the dismissal flag.
 */
package org.garrero.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.ActivitySeasonScreenItem(
    controller: CatalogLocationController,
    radius: MutableState<Int?>,
    dismissApproximate: MutableState<Boolean>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The standalone set-location button appears only in the Off state, though the banner
        // below is also given onStartLocation for its own set and request actions.
        if (controller.state == ListLocationState.Off) {
            OutlinedButton(
                onClick = controller.onStartLocation,
                modifier = Modifier.sizeIn(minHeight = 48.dp),
            ) {
                Text(stringResource(R.string.season_set_location))
            }
        }
        CatalogGpsStatusBanner(
            state = controller.state,
            dismissApproximate = dismissApproximate.value,
            onSetLocation = controller.onStartLocation,
            onOpenAppSettings = controller.onOpenAppSettings,
            onOpenLocationSettings = controller.onOpenLocationSettings,
            onRequestLocation = controller.onStartLocation,
            onSwitchToPrecise = controller.onRequestPrecise,
            onUseApproximate = { setRadius(controller, radius, dismissApproximate, null) },
            onDismissApproximate = { dismissApproximate.value = true },
            footerPendingDetail =
                if (controller.state == ListLocationState.Acquiring) {
                    stringResource(R.string.season_gps_pending)
                } else {
                    null
                },
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each option yields one chip, selected when it equals radius.value, so a radius of 10
            // highlights only the chip for 10.
            PROXIMITY_RADIUS_OPTIONS_MILES.forEach { miles ->
                CatalogFilterChip(
                    label = stringResource(R.string.catalog_filter_radius_mi, miles),
                    selected = radius.value == miles,
                    onClick = { setRadius(controller, radius, dismissApproximate, miles) },
                )
            }
        }
    }
}
