/*
 * What the map's location feature shows: off, looking for a fix, a fix (with its far-from-area
 * miles and weak-signal flag), or why no fix can come (permission denied, location services off).
 */
package org.garrero.app

sealed interface GpsUiState {
    data object Off : GpsUiState

    /** showSkyHint turns on when a fix takes long, suggesting a clear view of the sky. */
    data class Acquiring(val showSkyHint: Boolean) : GpsUiState

    /** distanceFromAreaMiles is null when the fix is near the area or the area has no bounds. */
    data class Active(
        val fix: UserFix,
        val distanceFromAreaMiles: Double?,
        val isWeakSignal: Boolean,
    ) : GpsUiState

    data class PermissionDenied(val isPermanent: Boolean) : GpsUiState

    data object LocationServicesOff : GpsUiState
}
