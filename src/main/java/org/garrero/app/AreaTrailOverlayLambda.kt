/*
 * Captures every argument areaTrailMapOverlay needs so the overlay, the inline AreaTrailMap card,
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

internal class AreaTrailOverlayLambda(
    private val summary: AreaSummary,
    private val trails: List<PreparedTrail>,
    private val areaName: String,
    private val cameraFocusRequest: Pair<String, Int>,
    private val gpsState: GpsUiState,
    private val selectedIndex: Int,
    private val showBanner: Boolean?,
    private val onBack: () -> Unit,
    private val camera: TrailMapCamera,
    private val onCameraChange: (TrailMapCamera) -> Unit,
    private val onRecenter: () -> Unit,
    private val focusRequester: FocusRequester,
    private val canvasContent: (@Composable (Modifier, String) -> Unit)?,
    private val onSelectTrail: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val onRetry: () -> Unit,
    private val badgeMode: OfflineBasemapBadgeMode,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
) : (Any, Any?) -> Any {
    /**
     * p1 must be a Composer and p2 a non-null Int. Otherwise the casts throw, and a null p2 fails
     * as well, before the overlay is called.
     */
    override fun invoke(p1: Any, p2: Any?): Any = areaTrailMapOverlay(
        summary,
        trails,
        areaName,
        cameraFocusRequest,
        gpsState,
        selectedIndex,
        showBanner,
        onBack,
        camera,
        onCameraChange,
        onRecenter,
        focusRequester,
        canvasContent,
        onSelectTrail,
        onDismiss,
        onRetry,
        badgeMode,
        changed,
        changed1,
        changed2,
        p1 as Composer,
        p2 as Int,
    )
}
