/*
 * Packages the full argument set of the trail map screen into one object that Compose can call
 * with a composer and a flags value. The object holds the area summary, trails, selected trail,
 * GPS state and controller, camera, callbacks, badge mode and a four-argument slot. It keeps them
 * as they were captured, so each call rebuilds that screen from the same inputs.
 */
package org.garrero.app

import androidx.compose.runtime.Composer

// Holds the captured arguments and forwards them, with the composer, to the restart lambda.
class FullScreenTrailMapRestart(
    val area: AreaSummary,
    val trails: List<*>,
    val selectedTrail: PreparedTrail,
    val cameraFocusRequest: Pair<*, *>,
    val gpsState: GpsUiState,
    val gpsController: AreaGpsController,
    val isOfflineCanvas: Boolean,
    val onOfflineFallback: () -> Unit,
    val initialCamera: TrailMapCamera,
    val onCameraIdle: Function1<*, Unit>,
    val onSelectTrail: Function1<*, Unit>,
    val onResetView: () -> Unit,
    val onClose: () -> Unit,
    val headingDegrees: Float?,
    val onSelectTrailFromList: Function1<*, Unit>,
    val offlineBadgeMode: OfflineBasemapBadgeMode,
    val canvasContent: Function4<*, *, *, *, Unit>,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : Function2<Composer, Int, Unit> {

    /**
     * Passes all twenty stored values in declaration order, then the composer and this call's
     * flags. The order must match the target's parameter list exactly.
     */
    override fun invoke(composer: Composer, changedFlags: Int) {
        return restartFullScreenTrailMap(area, trails, selectedTrail, cameraFocusRequest, gpsState, gpsController, isOfflineCanvas, onOfflineFallback, initialCamera, onCameraIdle, onSelectTrail, onResetView, onClose, headingDegrees, onSelectTrailFromList, offlineBadgeMode, canvasContent, changed, changed1, defaults, composer, changedFlags)
    }
}
