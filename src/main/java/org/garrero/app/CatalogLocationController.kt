package org.garrero.app

/** Holds the list's location state together with the callbacks that drive it. */
class CatalogLocationController(
    val state: ListLocationState,
    val onStartLocation: () -> Unit,
    val onStopLocation: () -> Unit,
    val onRequestPrecise: () -> Unit,
    val onOpenAppSettings: () -> Unit,
    val onOpenLocationSettings: () -> Unit,
)
