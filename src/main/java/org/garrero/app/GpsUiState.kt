/*
 * The states of the location shown on an area's map: off, looking for a fix, active with a fix,
 * permission denied, or the device's location services turned off.
 */
package org.garrero.app

sealed interface GpsUiState {
    data object Off : GpsUiState

    data class Acquiring(val showSkyHint: Boolean) : GpsUiState

    data class Active(
        val fix: UserFix,
        val distanceFromAreaMiles: Double?,
        val isWeakSignal: Boolean,
    ) : GpsUiState

    data class PermissionDenied(val isPermanent: Boolean) : GpsUiState

    data object LocationServicesOff : GpsUiState
}
