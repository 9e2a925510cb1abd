/*
 * Draws one area's map as a fixed-height rounded card, with floating controls layered over either
 * a caller-supplied canvas or the default TrailMapCanvas. Offline status comes from the caller's
 * flag or, when that is null, from a network check made once per area. That same resolved value
 * drives both the badge mode and the accessibility description given to the canvas. A top row
 * holds the offline status pill and an optional expand button, and a bottom-end column holds the
 * my-location and reset-view buttons. All callbacks pass through unchanged, except the offline
 * fallback, which by default flips the local offline flag.
 */
package org.garrero.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * A null isOfflineCanvas means offline detection is done here, and a null offlineBadgeMode means
 * the badge follows that detection; a non-null value for either overrides the local logic.
 */
@Composable
fun AreaTrailMap(
    area: AreaSummary,
    trails: List<PreparedTrail>,
    selectedTrailId: String?,
    cameraFocusRequest: Pair<String, Int>,
    gpsState: GpsUiState = GpsUiState.Off,
    centerOnUserSeq: Int = 0,
    isOfflineCanvas: Boolean? = null,
    onOfflineFallback: (() -> Unit)? = null,
    initialCamera: TrailMapCamera? = null,
    onCameraIdle: (TrailMapCamera) -> Unit = {},
    onExpandClick: (() -> Unit)? = null,
    expandFocusRequester: FocusRequester? = null,
    /** Replaces the default [TrailMapCanvas] when non-null. */
    canvasContent: (@Composable (Modifier, contentDescription: String) -> Unit)? = null,
    onSelectTrail: (String) -> Unit,
    onResetView: () -> Unit,
    onMyLocationClick: () -> Unit = {},
    offlineBadgeMode: OfflineBasemapBadgeMode? = null,
) {
    val context = LocalContext.current
    val isDarkTheme = isSystemInDarkTheme()
    // Keyed on area.id, so the network check runs again only when the area changes; within one
    // area the flag can only go from false to true, through the default fallback below.
    var localOfflineCanvas by remember(area.id) { mutableStateOf(!isNetworkOnline(context)) }
    // The caller's flag wins whenever it is non-null: isOfflineCanvas = false keeps the map online
    // even if the local check found no network.
    val effectiveOffline = isOfflineCanvas ?: localOfflineCanvas
    // Used only when the caller gives no fallback, and then it writes the local flag. If the
    // caller supplies isOfflineCanvas, that write changes nothing visible, because
    // effectiveOffline ignores the local flag in that case.
    val onOfflineFallbackResolved = onOfflineFallback ?: {
        if (!localOfflineCanvas) localOfflineCanvas = true
    }
    // An explicit mode is used as given; otherwise offline maps to NO_BASEMAP and online maps to
    // NONE, so an online map with no explicit mode shows no badge.
    val resolvedOfflineBadgeMode = offlineBadgeMode ?: if (effectiveOffline) {
        OfflineBasemapBadgeMode.NO_BASEMAP
    } else {
        OfflineBasemapBadgeMode.NONE
    }
    // Built from the resolved offline flag and badge mode, so the spoken description matches what
    // the pill shows.
    val mapContentDescription = rememberAreaMapContentDescription(
        area = area,
        trails = trails,
        isOffline = effectiveOffline,
        gpsState = gpsState,
        offlineBadgeMode = resolvedOfflineBadgeMode,
    )
    val floatingBorderColor = mapFloatingBorderColor(isDarkTheme)
    val floatingShadow = mapFloatingShadowElevation(isDarkTheme)

    // The card has a fixed height of 280dp, and its outline colour is chosen by the system
    // dark-theme setting rather than by the Material colour scheme.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(280.dp),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, if (isDarkTheme) Color(0xFF31483B) else Color(0xFFC5D3C9)),
    ) {
        // Marking the box as a traversal group keeps the map and its overlay buttons together in
        // accessibility focus order.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .semantics { isTraversalGroup = true },
        ) {
            // A custom canvas receives only a full-size modifier and the description, so trails,
            // selection, camera and GPS inputs have no effect on it.
            if (canvasContent != null) {
                canvasContent(Modifier.fillMaxSize(), mapContentDescription)
            } else {
                // isExpanded is always false here because this composable is the inline card.
                TrailMapCanvas(
                    area = area,
                    trails = trails,
                    selectedTrailId = selectedTrailId,
                    cameraFocusRequest = cameraFocusRequest,
                    gpsState = gpsState,
                    centerOnUserSeq = centerOnUserSeq,
                    isOfflineCanvas = effectiveOffline,
                    onOfflineFallback = onOfflineFallbackResolved,
                    isExpanded = false,
                    initialCamera = initialCamera,
                    onCameraIdle = onCameraIdle,
                    onSelectTrail = onSelectTrail,
                    mapContentDescription = mapContentDescription,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // The row is left out entirely when there is no badge and no expand action, for
            // example online with no explicit mode and a null onExpandClick.
            if (resolvedOfflineBadgeMode != OfflineBasemapBadgeMode.NONE || onExpandClick != null) {
                Row(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .fillMaxWidth()
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The weight gives the pill all the remaining width, which pushes the expand
                    // button to the end edge.
                    Box(modifier = Modifier.weight(1f)) {
                        OfflineMapStatusPill(
                            resolvedOfflineBadgeMode,
                            isDarkTheme,
                            floatingBorderColor,
                            floatingShadow,
                        )
                    }
                    if (onExpandClick != null) {
                        // The label is read inside the branch, so the string resource is resolved
                        // only when the button exists.
                        val expandCd = stringResource(R.string.area_map_expand_cd)
                        // The 48dp minimum keeps a full touch target. The focus requester is
                        // attached only when one is provided, otherwise the empty Modifier adds
                        // nothing, which lets the caller move focus here.
                        Surface(
                            onClick = onExpandClick,
                            modifier = Modifier
                                .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
                                .then(
                                    expandFocusRequester?.let { Modifier.focusRequester(it) }
                                        ?: Modifier,
                                )
                                .semantics {
                                    this.role = Role.Button
                                    contentDescription = expandCd
                                },
                            shape = RoundedCornerShape(12.dp),
                            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.96f),
                            border = BorderStroke(1.dp, floatingBorderColor),
                            shadowElevation = floatingShadow,
                        ) {
                            // The icon's description is null because the Surface's semantics
                            // already carry the label, which avoids a double announcement.
                            Icon(
                                imageVector = Icons.Default.OpenInFull,
                                contentDescription = null,
                                modifier = Modifier.padding(12.dp),
                            )
                        }
                    }
                }
            }
            // The bottom-end controls stack vertically with an 8dp gap and are always shown,
            // whatever the badge or expand state.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // gpsState is forwarded so the button can reflect location status; its click goes
                // straight to onMyLocationClick.
                MyLocationButton(
                    gpsState = gpsState,
                    isDarkTheme = isDarkTheme,
                    borderColor = floatingBorderColor,
                    onClick = onMyLocationClick,
                )
                val resetCd = stringResource(R.string.area_map_reset_cd)
                // Styled like the expand button (same shape, translucent surface, theme border and
                // shadow), with its own label, and it calls onResetView.
                Surface(
                    onClick = onResetView,
                    modifier = Modifier
                        .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
                        .semantics {
                            this.role = Role.Button
                            contentDescription = resetCd
                        },
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.surface.copy(alpha = 0.96f),
                    border = BorderStroke(1.dp, floatingBorderColor),
                    shadowElevation = floatingShadow,
                ) {
                    Icon(
                        imageVector = Icons.Default.MyLocation,
                        contentDescription = null,
                        modifier = Modifier.padding(12.dp),
                    )
                }
            }
        }
    }
}
