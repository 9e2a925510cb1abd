/*
 * Builds the location section of the programs list from the current ListLocationState, an optional
 * user fix and a dismissal flag owned by the caller. Content reads all of these on each
 * recomposition. It wraps the radius and dismissal actions as stable zero-argument callbacks and
 * derives a status text for the waiting and services-off states. It then hands these, along with
 * the controller's callbacks, to CatalogGpsStatusBanner.
 */
package org.garrero.app

import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** Location gate: only the Off state gets the location prompt and the start-location button;
 * every state then gets the GPS status banner, plus the near-scope note once a fix exists. */
internal class ProgramsGpsBannerItem(
    private val locationState: ListLocationState,
    private val locationController: CatalogLocationController,
    private val onSelectRadius: (Int?) -> Unit,
    private val dismissApproximate: MutableState<Boolean>,
    private val userFix: UserFix?,
) {

    @Composable
    fun Content(itemScope: LazyItemScope) {
        // Because the banner below is not inside this branch, the Off state shows the prompt
        // stacked above the banner.
        if (locationState == ListLocationState.Off) {
            Text(
                stringResource(R.string.programs_gps_allow),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // This button calls the same onStartLocation that the banner receives twice, so every
            // start action ends up in one controller callback.
            OutlinedButton(
                onClick = locationController.onStartLocation,
                modifier = Modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp),
            ) {
                Text("Allow location")
            }
        }
        // Reading value here subscribes this composable to the flag, so when onDismissApproximate
        // sets it, the banner recomposes with the dismissed state.
        val isDismissApproximate = dismissApproximate.value
        // Clearing the radius selection passes null
        val onResetRadius: () -> Unit = remember(onSelectRadius) { { onSelectRadius(null) } }
        // The key is the MutableState object, not its value, so this lambda survives changes to
        // the flag. The lambda only ever sets the flag to true.
        val onDismissApproximate: () -> Unit = remember(dismissApproximate) { { dismissApproximate.value = true } }
        // Only Acquiring and LocationServicesOff produce a message. Every other state, Off
        // included, passes null to the banner.
        val statusText = when (locationState) {
            ListLocationState.Acquiring -> stringResource(R.string.programs_gps_waiting)
            ListLocationState.LocationServicesOff -> stringResource(R.string.programs_gps_services_off)
            else -> null
        }
        // The arguments are positional, so their order must match the banner's parameter list.
        // onStartLocation fills two of the slots.
        CatalogGpsStatusBanner(
            locationState,
            isDismissApproximate,
            locationController.onStartLocation,
            locationController.onOpenAppSettings,
            locationController.onOpenLocationSettings,
            locationController.onStartLocation,
            locationController.onRequestPrecise,
            onResetRadius,
            onDismissApproximate,
            statusText,
        )
        // A non-null fix shows the near-scope note whatever the locationState is.
        if (userFix != null) {
            Text(
                stringResource(R.string.programs_near_scope),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
