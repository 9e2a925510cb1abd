/*
 * Captures every argument restartAreaTrailMap needs so the overlay, the inline AreaTrailMap card,
 * can later be called as a plain two-argument function of a Composer and an Int. The captured
 * values include the offline flag, the canvas slot, the expand and reset callbacks, the focus
 * requester and the badge mode, and they stay fixed for the life of the instance. Each invoke
 * calls the overlay again with that same state and the composer it is given.
 */
package org.garrero.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

internal class AreaTrailMapRestart(
    private val area: AreaSummary,
    private val trails: List<PreparedTrail>,
    private val selectedTrailId: String,
    private val cameraFocusRequest: Pair<String, Int>,
    private val gpsState: GpsUiState,
    private val centerOnUserSeq: Int,
    private val isOfflineCanvas: Boolean?,
    private val onOfflineFallback: () -> Unit,
    private val initialCamera: TrailMapCamera,
    private val onCameraIdle: (TrailMapCamera) -> Unit,
    private val onExpandClick: () -> Unit,
    private val expandFocusRequester: FocusRequester,
    private val canvasContent: (@Composable (Modifier, String) -> Unit)?,
    private val onSelectTrail: (String) -> Unit,
    private val onResetView: () -> Unit,
    private val onMyLocationClick: () -> Unit,
    private val offlineBadgeMode: OfflineBasemapBadgeMode,
    private val changed: Int,
    private val changed1: Int,
    private val defaults: Int,
) : (Any, Any?) -> Any {
    /**
     * composer must be a Composer and changedFlags a non-null Int. Otherwise the casts throw, and a
     * null changedFlags fails as well, before the overlay is called.
     */
    override fun invoke(composer: Any, changedFlags: Any?): Any = restartAreaTrailMap(
        area,
        trails,
        selectedTrailId,
        cameraFocusRequest,
        gpsState,
        centerOnUserSeq,
        isOfflineCanvas,
        onOfflineFallback,
        initialCamera,
        onCameraIdle,
        onExpandClick,
        expandFocusRequester,
        canvasContent,
        onSelectTrail,
        onResetView,
        onMyLocationClick,
        offlineBadgeMode,
        changed,
        changed1,
        defaults,
        composer as Composer,
        changedFlags as Int,
    )
}
