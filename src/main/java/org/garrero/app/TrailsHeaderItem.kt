/*
 * Draws the trails and map section header and its expand/collapse toggle, which writes the shared
 * trailsExpanded state.
 */
package org.garrero.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

internal class TrailsHeaderItem(
    private val trailsExpanded: MutableState<Boolean>,
    private val gpsState: GpsUiState,
    private val activeGpsController: AreaGpsController,
) {
    @Composable
    fun Content() {
        // gpsState is a key so the toggle checks the current GPS state, while trailsExpanded.value
        // is read at click time.
        val toggle = remember(trailsExpanded, gpsState, activeGpsController) {
            {
                // Collapsing the trails section stops any running GPS tracking
                if (trailsExpanded.value && gpsState != GpsUiState.Off) {
                    activeGpsController.onStop()
                }
                // The flip runs after the stop check, so tracking stops only on collapse, never on
                // expand.
                trailsExpanded.value = !trailsExpanded.value
            }
        }
        AreaSectionHeader(
            stringResource(R.string.area_trails_and_map),
            trailsExpanded.value,
            toggle,
        )
    }
}
