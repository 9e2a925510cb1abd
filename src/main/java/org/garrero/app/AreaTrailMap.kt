/*
 * Holds the area map's shared pieces: theme-dependent styling for the floating controls, a spoken
 * description of the map, and fixed string IDs for the boundary, trail, user-location and
 * area-location sources and layers. The description function turns the area, trails, GPS state and
 * offline badge into up to three clauses and joins them with no separators, so any spacing or
 * punctuation between clauses must come from the string resources.
 */
package org.garrero.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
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
private const val SOURCE_BOUNDARY = "mo-area-boundary"

private const val SOURCE_BOUNDARY_OUTLINE = "mo-area-boundary-outline"

private const val SOURCE_TRAILS = "mo-area-trails"

private const val SOURCE_USER_LOCATION = "mo-user-location"

private const val SOURCE_USER_ACCURACY = "mo-user-accuracy"

private const val SOURCE_USER_HEADING = "mo-user-heading"

private const val SOURCE_LOCATION = "mo-area-location"

private const val LAYER_BOUNDARY_FILL = "mo-boundary-fill"

private const val LAYER_BOUNDARY_LINE = "mo-boundary-line"

/**
 * Trail IDs come in casing and core pairs, with one pair for unselected trails and one for
 * selected trails.
 */
private const val LAYER_TRAILS_UNSELECTED_CASING = "mo-trails-unselected-casing"

private const val LAYER_TRAILS_UNSELECTED_CORE = "mo-trails-unselected-core"

private const val LAYER_TRAILS_SELECTED_CASING = "mo-trails-selected-casing"

private const val LAYER_TRAILS_SELECTED_CORE = "mo-trails-selected-core"

/**
 * The accuracy and heading IDs each have a fill ID and a line ID.
 */
private const val LAYER_USER_ACCURACY_FILL = "mo-user-accuracy-fill"

private const val LAYER_USER_ACCURACY_LINE = "mo-user-accuracy-line"

private const val LAYER_USER_HEADING_FILL = "mo-user-heading-fill"

private const val LAYER_USER_HEADING_LINE = "mo-user-heading-line"

private const val LAYER_USER_DOT = "mo-user-dot"

private const val LAYER_LOCATION_DOT = "mo-location-dot"
