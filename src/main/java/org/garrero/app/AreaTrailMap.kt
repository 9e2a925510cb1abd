/*
 * Holds the area map's shared pieces: theme-dependent styling for the floating controls, a spoken
 * description of the map, and fixed string IDs for the boundary, trail, user-location and
 * area-location sources and layers. The description function turns the area, trails, GPS state and
 * offline badge into up to three clauses and joins them with no separators, so any spacing or
 * punctuation between clauses must come from the string resources. The inline map card, its
 * offline pill and my-location button, and the icons of the map's controls follow.
 */
package org.garrero.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Default remote basemap style.
const val OPEN_FREE_MAP_LIBERTY_STYLE = "https://tiles.openfreemap.org/styles/liberty"

// Border color for the controls that float directly on the map surface, chosen per theme.
internal fun mapFloatingBorderColor(isDarkTheme: Boolean): Color =
    if (isDarkTheme) Color(0xFF5C7D6B) else Color(0xFF789184)

// Shadow elevation for the floating map controls; slightly higher in the dark theme.
internal fun mapFloatingShadowElevation(isDarkTheme: Boolean) = if (isDarkTheme) 4.dp else 3.dp

// Builds the accessibility description of the area map: the trail summary, followed by the
// offline basemap suffix and, when a GPS fix is active, its precision and follow state.
@Composable
fun rememberAreaMapContentDescription(
  area: AreaSummary,
  trails: List<PreparedTrail>,
  isOfflineCanvas: Boolean,
  gpsState: GpsUiState,
  isFollowing: Boolean = false,
  offlineBadgeMode: OfflineBasemapBadgeMode? = null,
): String {
  // The count is keyed on trails, so it is redone only when the list changes. Recompositions
  // caused by GPS or follow changes reuse the cached count.
  val mappedTrailCount = remember(trails) { trails.count { it.hasGeometry } }
  val trailSummary =
    if (mappedTrailCount > 0) {
      stringResource(
        R.string.area_map_summary_with_trails,
        area.name,
        pluralStringResource(R.plurals.trail_count, mappedTrailCount, mappedTrailCount),
      )
    } else {
      stringResource(R.string.area_map_summary_no_trails, area.name)
    }
  // An explicit badge mode always wins. When it is null, isOfflineCanvas picks the mode: true
  // gives NO_BASEMAP, false gives NONE.
  val effectiveBadgeMode =
    offlineBadgeMode
      ?: if (isOfflineCanvas) {
        OfflineBasemapBadgeMode.NO_BASEMAP
      } else {
        OfflineBasemapBadgeMode.NONE
      }
  val offlineBasemapSummary =
    when (effectiveBadgeMode) {
      OfflineBasemapBadgeMode.NONE -> ""
      OfflineBasemapBadgeMode.SAVED_MAP -> stringResource(R.string.area_map_summary_offline_saved_suffix)
      OfflineBasemapBadgeMode.NO_BASEMAP -> stringResource(R.string.area_map_summary_offline_suffix)
    }
  // Only an Active fix adds GPS text, so isFollowing has no effect unless a fix is active.
  val gpsClause =
    when (gpsState) {
      is GpsUiState.Active -> {
        stringResource(
          if (gpsState.fix.isApproximateOnly) {
            R.string.area_map_summary_gps_approx
          } else {
            R.string.area_map_summary_gps_precise
          },
        ) +
          if (isFollowing) {
            stringResource(R.string.area_map_summary_following_suffix)
          } else {
            ""
          }
      }
      else -> ""
    }
  // For example, two mapped trails with an approximate, followed fix and no offline canvas give
  // the trail summary, then the approximate clause, then the following suffix.
  return "$trailSummary$offlineBasemapSummary$gpsClause"
}

/**
 * Source IDs, kept apart from the layer IDs below.
 */
internal const val SOURCE_BOUNDARY = "mo-area-boundary"

internal const val SOURCE_BOUNDARY_OUTLINE = "mo-area-boundary-outline"

internal const val SOURCE_TRAILS = "mo-area-trails"

internal const val SOURCE_USER_LOCATION = "mo-user-location"

internal const val SOURCE_USER_ACCURACY = "mo-user-accuracy"

internal const val SOURCE_USER_HEADING = "mo-user-heading"

internal const val SOURCE_LOCATION = "mo-area-location"

internal const val LAYER_BOUNDARY_FILL = "mo-boundary-fill"

internal const val LAYER_BOUNDARY_LINE = "mo-boundary-line"

/**
 * Trail IDs come in casing and core pairs, with one pair for unselected trails and one for
 * selected trails.
 */
internal const val LAYER_TRAILS_UNSELECTED_CASING = "mo-trails-unselected-casing"

internal const val LAYER_TRAILS_UNSELECTED_CORE = "mo-trails-unselected-core"

internal const val LAYER_TRAILS_SELECTED_CASING = "mo-trails-selected-casing"

internal const val LAYER_TRAILS_SELECTED_CORE = "mo-trails-selected-core"

/**
 * The accuracy and heading IDs each have a fill ID and a line ID.
 */
internal const val LAYER_USER_ACCURACY_FILL = "mo-user-accuracy-fill"

internal const val LAYER_USER_ACCURACY_LINE = "mo-user-accuracy-line"

internal const val LAYER_USER_HEADING_FILL = "mo-user-heading-fill"

internal const val LAYER_USER_HEADING_LINE = "mo-user-heading-line"

internal const val LAYER_USER_DOT = "mo-user-dot"

internal const val LAYER_LOCATION_DOT = "mo-location-dot"

/*
 * Draws one area's map as a fixed-height rounded card, with floating controls layered over either
 * a caller-supplied canvas or the default TrailMapCanvas. Offline status comes from the caller's
 * flag or, when that is null, from a network check made once per area. That same resolved value
 * drives both the badge mode and the accessibility description given to the canvas. A top row
 * holds the offline status pill and an optional expand button, and a bottom-end column holds the
 * my-location and reset-view buttons. All callbacks pass through unchanged, except the offline
 * fallback, which by default flips the local offline flag.
 */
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
        isOfflineCanvas = effectiveOffline,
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
                // isFullScreen is always false here because this composable is the inline card.
                TrailMapCanvas(
                    area = area,
                    trails = trails,
                    selectedTrailId = selectedTrailId,
                    cameraFocusRequest = cameraFocusRequest,
                    gpsState = gpsState,
                    centerOnUserSeq = centerOnUserSeq,
                    isOfflineCanvas = effectiveOffline,
                    onOfflineFallback = onOfflineFallbackResolved,
                    isFullScreen = false,
                    initialCamera = initialCamera,
                    onCameraIdle = onCameraIdle,
                    onSelectTrail = onSelectTrail,
                    contentDescription = mapContentDescription,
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

/**
 * The offline pill at the top of the map: "Offline map" while a saved basemap is shown, "Offline"
 * when there is none; nothing for NONE. It floats like the map's buttons, with their border and
 * shadow, and its text takes the offline canvas's ink of the theme.
 */
@Composable
internal fun OfflineMapStatusPill(
    mode: OfflineBasemapBadgeMode,
    isDarkTheme: Boolean,
    borderColor: Color,
    shadowElevation: Dp,
) {
    val label = offlineBadgeLabel(mode) ?: return
    Surface(
        shape = RoundedCornerShape(50),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.96f),
        border = BorderStroke(1.dp, borderColor),
        shadowElevation = shadowElevation,
    ) {
        Text(
            text = label,
            color = if (isDarkTheme) Color(0xFFE0EFE5) else Color(0xFF162C23),
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        )
    }
}

/** The offline badge's words for [mode]: null for NONE. */
@Composable
internal fun offlineBadgeLabel(mode: OfflineBasemapBadgeMode): String? = when (mode) {
    OfflineBasemapBadgeMode.NONE -> null
    OfflineBasemapBadgeMode.SAVED_MAP -> stringResource(R.string.area_map_offline_saved_pill)
    OfflineBasemapBadgeMode.NO_BASEMAP -> stringResource(R.string.area_map_offline_pill)
}

/**
 * The restart of [AreaTrailMap] that AreaTrailMapRestart holds: it runs the card again in the
 * given composer with the captured arguments. The changed and defaults masks are not needed, since
 * every argument is passed.
 */
@Suppress("UNUSED_PARAMETER")
internal fun restartAreaTrailMap(
    area: AreaSummary,
    trails: List<PreparedTrail>,
    selectedTrailId: String?,
    cameraFocusRequest: Pair<String, Int>,
    gpsState: GpsUiState,
    centerOnUserSeq: Int,
    isOfflineCanvas: Boolean?,
    onOfflineFallback: (() -> Unit)?,
    initialCamera: TrailMapCamera?,
    onCameraIdle: (TrailMapCamera) -> Unit,
    onExpandClick: (() -> Unit)?,
    expandFocusRequester: FocusRequester?,
    canvasContent: (@Composable (Modifier, contentDescription: String) -> Unit)?,
    onSelectTrail: (String) -> Unit,
    onResetView: () -> Unit,
    onMyLocationClick: () -> Unit,
    offlineBadgeMode: OfflineBasemapBadgeMode?,
    changed: Int,
    changed1: Int,
    defaults: Int,
    composer: Composer,
    changedFlags: Int,
): Any = restartComposable(composer, changedFlags) {
    AreaTrailMap(
        area, trails, selectedTrailId, cameraFocusRequest, gpsState, centerOnUserSeq, isOfflineCanvas,
        onOfflineFallback, initialCamera, onCameraIdle, onExpandClick, expandFocusRequester,
        canvasContent, onSelectTrail, onResetView, onMyLocationClick, offlineBadgeMode,
    )
}

/**
 * Runs [content] in [composer] the way a compiled restart lambda runs its composable again: a
 * composable lambda is, once compiled, a function of the composer and the changed flags. The
 * lambda classes beside the maps hold their composable's arguments and call it through here.
 */
@Suppress("UNCHECKED_CAST")
internal fun restartComposable(composer: Composer, changed: Int, content: @Composable () -> Unit) {
    (content as (Composer, Int) -> Unit)(composer, changed)
}

/*
 * Draws the map's my-location button, deriving its colors, border, icon and spoken label from the
 * current GpsUiState. Active and Acquiring share a highlighted look, while the other states use
 * the theme surface and the caller's borderColor. Taps go straight to onClick, so the caller
 * decides what each state does.
 */
@Composable
fun MyLocationButton(
    gpsState: GpsUiState,
    isDarkTheme: Boolean,
    borderColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both states get the highlighted styling, so the button looks the same while waiting for a
    // fix as once it has one; only the content and the enabled flag differ.
    val isGpsActiveOrAcquiring =
        gpsState is GpsUiState.Active || gpsState is GpsUiState.Acquiring
    val gpsBlue = if (isDarkTheme) Color(0xFF58B8FF) else Color(0xFF0B57A4)
    val containerColor = if (isGpsActiveOrAcquiring) {
        // Both branches use alpha 0.96, so the map shows faintly through the container in every
        // state.
        Color(if (isDarkTheme) 0xFF192E3B else 0xFFEDF5FC).copy(alpha = 0.96f)
    } else {
        MaterialTheme.colorScheme.surface.copy(alpha = 0.96f)
    }
    val containerBorderColor = if (isGpsActiveOrAcquiring) {
        gpsBlue
    } else {
        borderColor
    }
    // The border widens from 1 dp to 1.5 dp only together with the gpsBlue border color.
    val containerBorderWidth = if (isGpsActiveOrAcquiring) {
        1.5.dp
    } else {
        1.dp
    }
    // Because this when is used as a value, it must cover every GpsUiState, so a new state will
    // not compile until it has a label here.
    val label = when (gpsState) {
        GpsUiState.Off -> stringResource(R.string.area_gps_button_off)
        is GpsUiState.Acquiring -> stringResource(R.string.area_gps_button_acquiring)
        is GpsUiState.Active -> stringResource(R.string.area_gps_button_active)
        is GpsUiState.PermissionDenied,
        GpsUiState.LocationServicesOff,
            -> stringResource(R.string.area_gps_button_unavailable)
    }
    // The button is not clickable while a location fix is being acquired.
    val enabled = gpsState !is GpsUiState.Acquiring
    Surface(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier
            .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
            .semantics {
                // The state label becomes the accessibility description, so screen readers
                // announce the GPS state rather than the icon.
                contentDescription = label
                role = Role.Button
            },
        shape = RoundedCornerShape(12.dp),
        color = containerColor,
        border = BorderStroke(containerBorderWidth, containerBorderColor),
        shadowElevation = mapFloatingShadowElevation(isDarkTheme),
    ) {
        Box(
            modifier = Modifier.size(48.dp),
            contentAlignment = Alignment.Center,
        ) {
            // During Acquiring, a 20 dp spinner takes the icon's place; both unavailable states
            // show a slashed crosshair in onSurfaceVariant.
            when (gpsState) {
                is GpsUiState.Acquiring -> CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    strokeWidth = 2.2.dp,
                    color = gpsBlue,
                )
                is GpsUiState.Active -> CrosshairIcon(gpsBlue, filledCenter = true, slashed = false)
                is GpsUiState.PermissionDenied,
                GpsUiState.LocationServicesOff,
                    -> CrosshairIcon(
                    MaterialTheme.colorScheme.onSurfaceVariant,
                    filledCenter = false,
                    slashed = true,
                )
                // Off differs from Active only by the unfilled center and the onSurface color.
                GpsUiState.Off -> CrosshairIcon(
                    MaterialTheme.colorScheme.onSurface,
                    filledCenter = false,
                    slashed = false,
                )
            }
        }
    }
}

/*
 * Draws a crosshair-style icon in Compose: every length comes from the canvas's smaller side, and
 * the ring, ticks, optional centre dot and optional slash are painted in that order, so later
 * shapes cover earlier ones.
 */
// Draws a ring, four tick lines, an optional filled centre and an optional
// diagonal slash inside a 20 dp canvas.
@Composable
fun CrosshairIcon(color: Color, filledCenter: Boolean, slashed: Boolean) {
    Canvas(Modifier.size(20.dp)) {
        val stroke = 2.2.dp.toPx()
        val cx = size.width / 2f
        val cy = size.height / 2f
        // With a 20 dp canvas the ring radius is 0.32 × 20 = 6.4 dp; the stroke is centred on it,
        // so the ring spans about 5.3 to 7.5 dp from centre.
        val r = size.minDimension * 0.32f
        // Ticks start slightly inside the ring and reach towards the edge
        val tickInner = r - 1.5.dp.toPx()
        // Outer tick end is 0.48 × 20 = 9.6 dp, so each tick spans 4.9 to 9.6 dp along its axis.
        val tick = size.minDimension * 0.48f
        drawCircle(
            color = color,
            radius = r,
            center = Offset(cx, cy),
            style = Stroke(width = stroke),
        )
        // Four tick marks
        drawLine(color, Offset(cx, cy - tick), Offset(cx, cy - tickInner), stroke, cap = StrokeCap.Round)
        drawLine(color, Offset(cx, cy + tickInner), Offset(cx, cy + tick), stroke, cap = StrokeCap.Round)
        drawLine(color, Offset(cx - tick, cy), Offset(cx - tickInner, cy), stroke, cap = StrokeCap.Round)
        drawLine(color, Offset(cx + tickInner, cy), Offset(cx + tick, cy), stroke, cap = StrokeCap.Round)
        if (filledCenter) {
            // Solid center dot
            drawCircle(color, radius = 3.2.dp.toPx(), center = Offset(cx, cy))
        }
        if (slashed) {
            // Diagonal slash through the icon
            val pad = 2.dp.toPx()
            drawLine(
                color,
                Offset(pad, size.height - pad),
                Offset(size.width - pad, pad),
                stroke,
                cap = StrokeCap.Round,
            )
        }
    }
}

/**
 * Draws a fit-to-bounds glyph on a 20dp canvas: four L-shaped corner brackets around a center dot.
 */
@Composable
fun FitBoundsIcon(color: Color) {
    Canvas(modifier = Modifier.size(20.dp)) {
        val stroke = 2.2.dp.toPx()
        // Each bracket arm is 28% of the shorter side, so on a 20dp square an arm is about 5.6dp
        // long.
        val corner = size.minDimension * 0.28f
        // Insetting every edge by half the stroke width keeps the whole stroke, round caps
        // included, inside the canvas instead of clipped at its border.
        val pad = stroke / 2f
        val left = pad
        val top = pad
        val right = size.width - pad
        val bottom = size.height - pad

        // Four corner bracket pairs (fit-to-bounds glyph).
        drawLine(color, Offset(left, top + corner), Offset(left, top), strokeWidth = stroke, cap = StrokeCap.Round)
        // Each corner is two lines that meet at the same corner point, and their round caps
        // overlap there to form a rounded elbow.
        drawLine(color, Offset(left, top), Offset(left + corner, top), strokeWidth = stroke, cap = StrokeCap.Round)

        drawLine(color, Offset(right - corner, top), Offset(right, top), strokeWidth = stroke, cap = StrokeCap.Round)
        drawLine(color, Offset(right, top), Offset(right, top + corner), strokeWidth = stroke, cap = StrokeCap.Round)

        drawLine(color, Offset(left, bottom - corner), Offset(left, bottom), strokeWidth = stroke, cap = StrokeCap.Round)
        drawLine(color, Offset(left, bottom), Offset(left + corner, bottom), strokeWidth = stroke, cap = StrokeCap.Round)

        drawLine(color, Offset(right - corner, bottom), Offset(right, bottom), strokeWidth = stroke, cap = StrokeCap.Round)
        drawLine(color, Offset(right, bottom), Offset(right, bottom - corner), strokeWidth = stroke, cap = StrokeCap.Round)

        val center = Offset(size.width / 2f, size.height / 2f)
        // The dot's radius matches the stroke width, so it is a 4.4dp disc at the exact center.
        drawCircle(
            color = color,
            radius = 2.2.dp.toPx(),
            center = center,
        )
    }
}

/**
 * Draws two outward diagonal arrows, toward the top-right and bottom-left. The empty
 * clearAndSetSemantics block strips this canvas of all accessibility semantics.
 */
@Composable
fun ExpandMapIcon(color: Color) {
    Canvas(
        modifier = Modifier
            .size(20.dp)
            .clearAndSetSemantics { },
    ) {
        // There is no half-stroke inset here. Every point lies between 0.14 and 0.86 of the size,
        // and at 20dp that leaves a 2.8dp margin, which is more than the 1.1dp half stroke.
        val stroke = 2.2.dp.toPx()
        val w = size.width
        val h = size.height

        // Top-right: shaft toward corner + arrowhead.
        drawLine(color, Offset(w * 0.58f, h * 0.42f), Offset(w * 0.86f, h * 0.14f), strokeWidth = stroke, cap = StrokeCap.Round)
        // The arrowhead is an open polyline with two legs, each 0.30 of the side, meeting at the
        // shaft's tip (0.86, 0.14). Round joins soften that tip.
        val topRightHead = Path().apply {
            moveTo(w * 0.56f, h * 0.14f)
            lineTo(w * 0.86f, h * 0.14f)
            lineTo(w * 0.86f, h * 0.44f)
        }
        drawPath(topRightHead, color, style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))

        // Bottom-left: shaft toward corner + arrowhead.
        drawLine(color, Offset(w * 0.42f, h * 0.58f), Offset(w * 0.14f, h * 0.86f), strokeWidth = stroke, cap = StrokeCap.Round)
        // This arrow is the top-right one reflected through the center, each fraction f becoming 1
        // - f, so (0.86, 0.14) maps to (0.14, 0.86).
        val bottomLeftHead = Path().apply {
            moveTo(w * 0.14f, h * 0.56f)
            lineTo(w * 0.14f, h * 0.86f)
            lineTo(w * 0.44f, h * 0.86f)
        }
        drawPath(bottomLeftHead, color, style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

/*
 * Draws two independent 20 dp Compose Canvas icons, each placing its points as fractions of the
 * canvas width and height so the shapes scale with the canvas size. clearAndSetSemantics removes
 * the drawing from the accessibility tree, so any description must come from the caller. In each
 * function the boolean parameter picks between two drawings of the same shape, and the functions
 * share no state.
 */
// Follow-me icon: a navigation dart on a 20 dp canvas, filled or outlined.
@Composable
fun FollowMeIcon(
    color: Color,
    filled: Boolean,
) {
    Canvas(Modifier.size(20.dp).clearAndSetSemantics {}) {
        val w = size.width
        val h = size.height
        // The four points make a concave arrowhead: the tip at upper right, a wing at left, a
        // notch near the centre at (0.46, 0.54) and the tail at the bottom; close() joins the tail
        // back to the tip.
        val dart = Path().apply {
            moveTo(w * 0.86f, h * 0.14f)
            lineTo(w * 0.14f, h * 0.44f)
            lineTo(w * 0.46f, h * 0.54f)
            lineTo(w * 0.56f, h * 0.86f)
            close()
        }
        if (filled) {
            drawPath(dart, color)
        } else {
            // Round joins keep the sharp corners from mitering into long points in the outlined
            // variant.
            drawPath(
                path = dart,
                color = color,
                style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        }
    }
}

// Keep-screen-on icon: a phone outline on a 20 dp canvas; when active it is
// shifted down, shows rays above it and a dot in its middle instead of a dash.
@Composable
fun KeepScreenOnIcon(color: Color, active: Boolean) {
    Canvas(Modifier.size(20.dp).clearAndSetSemantics {}) {
        val w = size.width
        val h = size.height
        val sw = 1.8.dp.toPx()
        val stroke = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)
        // Active mode moves the body top from 18% to 28% of the height to leave room for the rays.
        // With a 66% body height, the bottom moves from 84% to 94%, which is still inside the
        // canvas.
        val bodyTop = if (active) h * 0.28f else h * 0.18f
        val bodyHeight = h * 0.66f

        if (active) {
            // The rays are a vertical one at the centre and two slanted ones mirrored about x =
            // 0.5. All of them end by 0.19h, above the shifted body top at 0.28h.
            drawLine(color, Offset(w * 0.5f, h * 0.04f), Offset(w * 0.5f, h * 0.16f), sw, StrokeCap.Round)
            drawLine(color, Offset(w * 0.28f, h * 0.1f), Offset(w * 0.35f, h * 0.19f), sw, StrokeCap.Round)
            drawLine(color, Offset(w * 0.72f, h * 0.1f), Offset(w * 0.65f, h * 0.19f), sw, StrokeCap.Round)
        }
        drawRoundRect(
            color = color,
            topLeft = Offset(w * 0.24f, bodyTop),
            size = Size(w * 0.52f, bodyHeight),
            cornerRadius = CornerRadius(w * 0.12f),
            style = stroke,
        )
        // This is the vertical middle of the body, for example 0.28h + 0.33h = 0.61h when active
        // and 0.51h when inactive.
        val centerY = bodyTop + bodyHeight * 0.5f
        if (active) {
            drawCircle(color, radius = 2.dp.toPx(), center = Offset(w * 0.5f, centerY))
        } else {
            drawLine(color, Offset(w * 0.39f, centerY), Offset(w * 0.61f, centerY), sw, StrokeCap.Round)
        }
    }
}
