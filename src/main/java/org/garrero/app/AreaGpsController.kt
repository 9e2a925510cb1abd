package org.garrero.app

/**
 * Groups GPS-related state and callbacks.
 */
class AreaGpsController(
    val state: GpsUiState,
    val announcement: String,
    val announcementSeq: Int,
    val centerOnUserSeq: Int,
    val onMyLocationButtonClick: () -> Unit,
    val onStop: () -> Unit,
    val onViewMyLocation: () -> Unit,
    val onRequestPrecise: () -> Unit,
    val onOpenAppSettings: () -> Unit,
    val onOpenLocationSettings: () -> Unit,
    val onDismissStatus: () -> Unit,
)
