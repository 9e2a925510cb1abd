/*
 * The full-screen trail map: the area's map over the whole window with a back button and the
 * offline pill at the top, follow-me, keep-screen-on, my-location and fit-to-bounds buttons at the
 * end, and the selected trail with its show-all button over a row of trail chips at the bottom.
 * Follow me keeps the camera on the fix until the user pans the map or location stops; keep
 * screen on holds the window's FLAG_KEEP_SCREEN_ON while it is on and the map is shown. The two
 * restart functions at the end are what this file's lambda classes call.
 */
package org.garrero.app

import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * onSelectTrail takes a map tap's trail id, or null from show all; onSelectTrailFromList takes a
 * chip's trail, which the caller also frames.
 */
@Composable
fun FullScreenTrailMap(
    area: AreaSummary,
    trails: List<PreparedTrail>,
    selectedTrail: PreparedTrail?,
    cameraFocusRequest: Pair<String, Int>,
    gpsState: GpsUiState,
    gpsController: AreaGpsController,
    isOfflineCanvas: Boolean,
    onOfflineFallback: () -> Unit,
    initialCamera: TrailMapCamera?,
    onCameraIdle: (TrailMapCamera) -> Unit,
    onSelectTrail: (String?) -> Unit,
    onResetView: () -> Unit,
    onClose: () -> Unit,
    headingDegrees: Float?,
    onSelectTrailFromList: (PreparedTrail) -> Unit,
    offlineBadgeMode: OfflineBasemapBadgeMode,
    canvasContent: (@Composable (Modifier, contentDescription: String) -> Unit)? = null,
) {
    val view = LocalView.current
    val isDarkTheme = isSystemInDarkTheme()
    val borderColor = mapFloatingBorderColor(isDarkTheme)
    val shadow = mapFloatingShadowElevation(isDarkTheme)
    var isFollowing by rememberSaveable(area.id) { mutableStateOf(false) }
    var keepScreenOn by rememberSaveable(area.id) { mutableStateOf(false) }
    val followPaused = stringResource(R.string.area_map_follow_paused_announcement)
    BackHandler(onBack = onClose)

    // The flag is set while the switch is on; turning it off or leaving the map disposes the
    // effect, and WindowFlagsDisposable clears it.
    val window = LocalContext.current.findActivity()?.window
    DisposableEffect(window, keepScreenOn) {
        if (keepScreenOn) window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        WindowFlagsDisposable(window)
    }

    // Follow ends when location stops (off, denied, services off). A weak or approximate fix keeps
    // it on, but follow is announced as paused, once each time that starts.
    LaunchedEffect(isFollowing, gpsState) {
        if (isFollowing && shouldDisengageFollowForGpsState(gpsState)) {
            isFollowing = false
            view.announceForAccessibility(followPaused)
        }
    }
    val followPausedByFix = isFollowing && shouldAnnounceFollowPausedExplicitly(gpsState)
    LaunchedEffect(followPausedByFix) {
        if (followPausedByFix) view.announceForAccessibility(followPaused)
    }
    val onUserPanGesture = {
        isFollowing = false
        view.announceForAccessibility(followPaused)
    }
    // Turning follow on with location off also starts location, as the my-location button does.
    val onFollowChange: (Boolean) -> Unit = { follow ->
        isFollowing = follow
        if (follow && gpsState !is GpsUiState.Active && gpsState !is GpsUiState.Acquiring) {
            gpsController.onMyLocationButtonClick()
        }
    }
    val followState = stringResource(
        when {
            gpsState is GpsUiState.PermissionDenied || gpsState == GpsUiState.LocationServicesOff ->
                R.string.area_map_follow_state_unavailable
            !isFollowing -> R.string.area_map_follow_state_off
            gpsState is GpsUiState.Active -> R.string.area_map_follow_state_on
            else -> R.string.area_map_follow_state_waiting
        },
    )
    val mapContentDescription = rememberAreaMapContentDescription(
        area = area,
        trails = trails,
        isOfflineCanvas = isOfflineCanvas,
        gpsState = gpsState,
        isFollowing = isFollowing,
        offlineBadgeMode = offlineBadgeMode,
    )
    val paneTitleText = stringResource(R.string.area_map_fullscreen_pane_title)
    val controlColor = MaterialTheme.colorScheme.onSurface

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface)
            .semantics { paneTitle = paneTitleText },
    ) {
        if (canvasContent != null) {
            canvasContent(Modifier.fillMaxSize(), mapContentDescription)
        } else {
            TrailMapCanvas(
                area = area,
                trails = trails,
                selectedTrailId = selectedTrail?.id,
                cameraFocusRequest = cameraFocusRequest,
                gpsState = gpsState,
                centerOnUserSeq = gpsController.centerOnUserSeq,
                isOfflineCanvas = isOfflineCanvas,
                onOfflineFallback = onOfflineFallback,
                isFullScreen = true,
                initialCamera = initialCamera,
                onCameraIdle = onCameraIdle,
                onSelectTrail = onSelectTrail,
                isFollowing = isFollowing,
                headingDegrees = headingDegrees,
                onUserPanGesture = onUserPanGesture,
                contentDescription = mapContentDescription,
                modifier = Modifier.fillMaxSize(),
            )
        }
        Row(
            modifier = Modifier
                .align(Alignment.TopStart)
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val backCd = stringResource(R.string.area_map_back_to_info_cd)
            Surface(
                onClick = onClose,
                modifier = Modifier
                    .sizeIn(minHeight = 48.dp)
                    .semantics { contentDescription = backCd },
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.96f),
                border = BorderStroke(1.dp, borderColor),
                shadowElevation = shadow,
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    Text(stringResource(R.string.area_map_back_to_info))
                }
            }
            OfflineMapStatusPill(offlineBadgeMode, isDarkTheme, borderColor, shadow)
        }
        Column(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            MapToggleButton(
                checked = isFollowing,
                onCheckedChange = onFollowChange,
                label = stringResource(R.string.area_map_follow_cd),
                state = followState,
                borderColor = borderColor,
                shadow = shadow,
            ) { FollowMeIcon(controlColor, filled = isFollowing) }
            MapToggleButton(
                checked = keepScreenOn,
                onCheckedChange = { keepScreenOn = it },
                label = stringResource(R.string.area_map_keep_screen_on_cd),
                state = null,
                borderColor = borderColor,
                shadow = shadow,
            ) { KeepScreenOnIcon(controlColor, active = keepScreenOn) }
            MyLocationButton(
                gpsState = gpsState,
                isDarkTheme = isDarkTheme,
                borderColor = borderColor,
                onClick = gpsController.onMyLocationButtonClick,
            )
            val resetCd = stringResource(R.string.area_map_reset_cd)
            Surface(
                onClick = onResetView,
                modifier = Modifier
                    .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
                    .semantics { contentDescription = resetCd },
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.96f),
                border = BorderStroke(1.dp, borderColor),
                shadowElevation = shadow,
            ) {
                Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) { FitBoundsIcon(controlColor) }
            }
        }
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (selectedTrail != null) {
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.surface.copy(alpha = 0.96f),
                    border = BorderStroke(1.dp, borderColor),
                    shadowElevation = shadow,
                ) {
                    FlowRow(
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                        verticalArrangement = Arrangement.Center,
                    ) {
                        with(SelectedTrailCompactCardContent({ onSelectTrail(null) }, selectedTrail, true)) {
                            Content()
                        }
                    }
                }
            }
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                trails.forEach { trail ->
                    val isSelected = trail.id == selectedTrail?.id
                    FullScreenTrailChip(
                        trail = trail,
                        isSelected = isSelected,
                        swatchColor = trailLineColor(isSelected, isDarkTheme),
                        swatchWidth = 16.dp,
                        enabled = trail.hasGeometry,
                        onClick = TrailSelectAction(onSelectTrailFromList, trail),
                    )
                }
            }
        }
    }
}

// The trail core colours of the map's trail layers, so a chip's swatch matches its line.
private fun trailLineColor(isSelected: Boolean, isDarkTheme: Boolean): Color = when {
    isSelected -> Color(0xFFFFCA3A)
    isDarkTheme -> Color(0xFFD99B66)
    else -> Color(0xFF8C4A1C)
}

// A floating on/off button of the full-screen map, styled like the map's other buttons.
@Composable
private fun MapToggleButton(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    label: String,
    state: String?,
    borderColor: Color,
    shadow: Dp,
    icon: @Composable () -> Unit,
) {
    Surface(
        checked = checked,
        onCheckedChange = onCheckedChange,
        modifier = Modifier
            .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
            .semantics {
                contentDescription = label
                if (state != null) stateDescription = state
            },
        shape = RoundedCornerShape(12.dp),
        color = if (checked) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface.copy(alpha = 0.96f),
        border = BorderStroke(1.dp, borderColor),
        shadowElevation = shadow,
    ) {
        Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) { icon() }
    }
}

/**
 * One trail in the chip row: a short line in the trail's map colour, then its name. The selected
 * trail's chip is filled; a trail with no mapped route is listed but cannot be picked.
 */
@Composable
private fun FullScreenTrailChip(
    trail: PreparedTrail,
    isSelected: Boolean,
    swatchColor: Color,
    swatchWidth: Dp,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        selected = isSelected,
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.sizeIn(minHeight = 48.dp),
        shape = RoundedCornerShape(50),
        color = if (isSelected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface.copy(alpha = 0.96f),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(width = swatchWidth, height = 4.dp)
                    .background(swatchColor, RoundedCornerShape(2.dp)),
            )
            Text(trail.displayName, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * The restart of [FullScreenTrailMap] that FullScreenTrailMapRestart holds; its
 * captured values are typed loosely, so they are cast back to the map's parameter types.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
fun restartFullScreenTrailMap(
    area: AreaSummary,
    trails: List<*>,
    selectedTrail: PreparedTrail,
    cameraFocusRequest: Pair<*, *>,
    gpsState: GpsUiState,
    gpsController: AreaGpsController,
    isOfflineCanvas: Boolean,
    onOfflineFallback: () -> Unit,
    initialCamera: TrailMapCamera,
    onCameraIdle: Function1<*, Unit>,
    onSelectTrail: Function1<*, Unit>,
    onResetView: () -> Unit,
    onClose: () -> Unit,
    headingDegrees: Float?,
    onSelectTrailFromList: Function1<*, Unit>,
    offlineBadgeMode: OfflineBasemapBadgeMode,
    canvasContent: Function4<*, *, *, *, Unit>,
    changed: Int,
    changed1: Int,
    defaults: Int,
    composer: Composer,
    changedFlags: Int,
) = restartComposable(composer, changedFlags) {
    FullScreenTrailMap(
        area, trails as List<PreparedTrail>, selectedTrail, cameraFocusRequest as Pair<String, Int>,
        gpsState, gpsController, isOfflineCanvas, onOfflineFallback, initialCamera,
        onCameraIdle as (TrailMapCamera) -> Unit, onSelectTrail as (String?) -> Unit, onResetView,
        onClose, headingDegrees, onSelectTrailFromList as (PreparedTrail) -> Unit, offlineBadgeMode,
        canvasContent as @Composable (Modifier, String) -> Unit,
    )
}

/**
 * The restart of [FullScreenTrailChip] that FullScreenTrailChipRestart holds;
 * the colour and the width come packed as their raw values.
 */
@Suppress("UNUSED_PARAMETER")
fun restartFullScreenTrailChip(
    trail: PreparedTrail,
    isSelected: Boolean,
    swatchColor: Long,
    swatchWidth: Float,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
    changed: Int,
    defaults: Int,
    composer: Composer,
    changedFlags: Int,
) = restartComposable(composer, changedFlags) {
    FullScreenTrailChip(trail, isSelected, Color(swatchColor.toULong()), Dp(swatchWidth), enabled, onClick, modifier)
}
