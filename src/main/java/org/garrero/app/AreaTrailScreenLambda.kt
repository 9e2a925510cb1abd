/*
 * Captures every argument areaTrailMapScreen needs so the screen, TrailMapCanvas, can later be
 * called as a plain two-argument function of a Composer and an Int. All values are fixed at
 * construction, including the three changed integers, which are passed through untouched. Each invoke calls the screen
 * again with that same captured state and the composer it is given. A new instance is needed
 * whenever any captured value should change.
 */
package org.garrero.app

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

internal class AreaTrailScreenLambda(
    private val summary: AreaSummary,
    private val trails: List<PreparedTrail>,
    private val areaName: String,
    private val cameraFocusRequest: Pair<String, Int>,
    private val gpsState: GpsUiState,
    private val selectedIndex: Int,
    private val isOffline: Boolean,
    private val onBack: () -> Unit,
    private val showLegend: Boolean,
    private val camera: TrailMapCamera,
    private val onCameraChange: (TrailMapCamera) -> Unit,
    private val onSelectTrail: (String) -> Unit,
    private val followGps: Boolean,
    private val zoomOverride: Float?,
    private val onRetry: () -> Unit,
    private val bannerRes: Int,
    private val titleRes: Int,
    private val subtitle: String,
    private val modifier: Modifier,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
) : (Any, Any?) -> Any {
    /**
     * p1 must be a Composer and p2 a non-null Int. Otherwise the casts throw before
     * areaTrailMapScreen runs, and a null p2 also fails here. The result is whatever the screen
     * function returns.
     */
    override fun invoke(p1: Any, p2: Any?): Any = areaTrailMapScreen(
        summary,
        trails,
        areaName,
        cameraFocusRequest,
        gpsState,
        selectedIndex,
        isOffline,
        onBack,
        showLegend,
        camera,
        onCameraChange,
        onSelectTrail,
        followGps,
        zoomOverride,
        onRetry,
        bannerRes,
        titleRes,
        subtitle,
        modifier,
        changed,
        changed1,
        changed2,
        p1 as Composer,
        p2 as Int,
    )
}
