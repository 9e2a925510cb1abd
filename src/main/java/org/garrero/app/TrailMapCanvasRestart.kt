/*
 * Captures every argument restartTrailMapCanvas needs so the screen, TrailMapCanvas, can later be
 * called as a plain two-argument function of a Composer and an Int. All values are fixed at
 * construction, including the changed and defaults masks, which are passed through untouched. Each invoke calls the screen
 * again with that same captured state and the composer it is given. A new instance is needed
 * whenever any captured value should change.
 */
package org.garrero.app

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

internal class TrailMapCanvasRestart(
    private val area: AreaSummary,
    private val trails: List<PreparedTrail>,
    private val selectedTrailId: String,
    private val cameraFocusRequest: Pair<String, Int>,
    private val gpsState: GpsUiState,
    private val centerOnUserSeq: Int,
    private val isOfflineCanvas: Boolean,
    private val onOfflineFallback: () -> Unit,
    private val isFullScreen: Boolean,
    private val initialCamera: TrailMapCamera,
    private val onCameraIdle: (TrailMapCamera) -> Unit,
    private val onSelectTrail: (String) -> Unit,
    private val isFollowing: Boolean,
    private val headingDegrees: Float?,
    private val onUserPanGesture: () -> Unit,
    private val attributionLeftPx: Int,
    private val attributionBottomPx: Int,
    private val contentDescription: String,
    private val modifier: Modifier,
    private val changed: Int,
    private val changed1: Int,
    private val defaults: Int,
) : (Any, Any?) -> Any {
    /**
     * composer must be a Composer and changedFlags a non-null Int. Otherwise the casts throw before
     * restartTrailMapCanvas runs, and a null changedFlags also fails here. The result is whatever
     * the screen function returns.
     */
    override fun invoke(composer: Any, changedFlags: Any?): Any = restartTrailMapCanvas(
        area,
        trails,
        selectedTrailId,
        cameraFocusRequest,
        gpsState,
        centerOnUserSeq,
        isOfflineCanvas,
        onOfflineFallback,
        isFullScreen,
        initialCamera,
        onCameraIdle,
        onSelectTrail,
        isFollowing,
        headingDegrees,
        onUserPanGesture,
        attributionLeftPx,
        attributionBottomPx,
        contentDescription,
        modifier,
        changed,
        changed1,
        defaults,
        composer as Composer,
        changedFlags as Int,
    )
}
