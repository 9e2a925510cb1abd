/*
 * Implements an area-scoped location controller for Compose on Android as a state machine over
 * GpsUiState. User taps, permission results, lifecycle resume and pause, and LocationManager
 * callbacks all drive it. Remembered states hold the visible state, the announcement text and its
 * counter, the opt-in and request flags, and the recenter counter. Every state change except the
 * sky hint goes through updateState. A DisposableEffect keyed on optedIn and retryToken registers
 * a LocationListener while resumed and opted in, and removes it on pause or dispose. Bumping
 * either key tears the registration down and builds it again. Each recomposition returns a fresh
 * AreaGpsController snapshot of these values plus callbacks.
 */
package org.garrero.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay

/**
 * 2 * 60 * 1000 = 120,000 ms; a last-known fix older than this is not delivered when updates
 * start.
 */
private const val MAX_CACHED_FIX_AGE_MS = 2 * 60 * 1000L
/**
 * 10,000 ms, so the hint appears after ten seconds spent in Acquiring.
 */
private const val ACQUIRING_SKY_HINT_DELAY_MS = 10_000L

@Composable
fun rememberAreaGpsController(
    areaId: String,
    enabledForArea: Boolean,
    areaBounds: GeoBounds?,
): AreaGpsController {
    // When the area has no tracking, an inert controller is returned instead, remembered per
    // areaId: its state is Off and every callback does nothing.
    if (!enabledForArea) {
        return remember(areaId) {
            AreaGpsController(
                state = GpsUiState.Off,
                announcement = "",
                announcementSeq = 0,
                centerOnUserSeq = 0,
                onMyLocationButtonClick = {},
                onStop = {},
                onViewMyLocation = {},
                onRequestPrecise = {},
                onOpenAppSettings = {},
                onOpenLocationSettings = {},
                onDismissStatus = {},
            )
        }
    }

    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The safe cast yields null if the service is unavailable; isServicesEnabled then reports
    // false, and startUpdates refuses to run.
    val locationManager = remember(context) {
        context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    }

    // Keyed on areaId, so switching areas starts again from Off.
    val gpsState = remember(areaId) { mutableStateOf<GpsUiState>(GpsUiState.Off) }

    /** The last state passed to [updateState], used to derive announcements. */
    val previousAnnounced = remember(areaId) { mutableStateOf<GpsUiState>(GpsUiState.Off) }

    /** Latest status announcement and a counter so repeated messages still announce. */
    val announcement = remember(areaId) { mutableStateOf("") }
    val announcementSeq = remember(areaId) { mutableIntStateOf(0) }

    // Saveable flags survive configuration changes. optedIn records that tracking was requested,
    // and startUpdates runs only while it is true.
    val optedIn = rememberSaveable(areaId) { mutableStateOf(false) }
    // The rationale check returns false both before the first request and after a permanent
    // denial, so a false rationale counts as permanent only once a request has already been made.
    val hasRequestedPermission = rememberSaveable(areaId) { mutableStateOf(false) }
    val hasRequestedFineUpgrade = rememberSaveable(areaId) { mutableStateOf(false) }
    // One-shot guard so the map is centered automatically on at most the first fix of each
    // tracking session; stop, dismiss and button taps reset it.
    val hasAutoCenteredOnFirstFix = rememberSaveable(areaId) { mutableStateOf(false) }
    // The map observes this counter, and each increment is one recenter request. It is plain
    // remember, so it restarts at 0 after recreation.
    val centerOnUserSeq = remember(areaId) { mutableIntStateOf(0) }
    // Only a key of the DisposableEffect below; incrementing it forces the listener to be removed
    // and registered again with the current permissions.
    val retryToken = remember(areaId) { mutableIntStateOf(0) }
    // Bounds that arrive or change while tracking reach the running listener without restarting it.
    val currentAreaBounds = rememberUpdatedState(areaBounds)

    // runCatching discards any failure to start the settings screen, such as no activity handling
    // the intent.
    val openAppSettings: () -> Unit = {
        runCatching {
            context.startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.packageName, null),
                ),
            )
        }
    }
    val openLocationSettings: () -> Unit = {
        runCatching { context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
    }

    // The grant test also consults the live permission state, so a result that reports one
    // permission false still counts as granted while the other is held.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        val granted = result[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            result[Manifest.permission.ACCESS_COARSE_LOCATION] == true ||
            hasFinePermission(context) ||
            hasCoarsePermission(context)
        if (!granted) {
            val activity = context.findActivity()
            val shouldShowRationale = activity?.let {
                ActivityCompat.shouldShowRequestPermissionRationale(
                    it,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                ) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(
                        it,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    )
            } ?: false
            // Example: on the first denial hasRequestedPermission is still false, so the denial is
            // not permanent. On a later denial with no rationale it is permanent, and the button
            // then opens app settings instead of prompting.
            val permanentlyDenied = hasRequestedPermission.value && !shouldShowRationale
            hasRequestedPermission.value = true
            optedIn.value = false
            updateState(previousAnnounced, announcement, announcementSeq, gpsState, GpsUiState.PermissionDenied(permanentlyDenied))
        } else {
            hasRequestedPermission.value = true
            // With permission granted but services off, the state shows LocationServicesOff and
            // optedIn is left unchanged.
            if (!isServicesEnabled(locationManager)) {
                updateState(previousAnnounced, announcement, announcementSeq, gpsState, GpsUiState.LocationServicesOff)
            } else {
                optedIn.value = true
                // Keeps an existing fix on screen, for example after a precise-location upgrade,
                // instead of dropping back to Acquiring.
                if (gpsState.value !is GpsUiState.Active) {
                    updateState(previousAnnounced, announcement, announcementSeq, gpsState, GpsUiState.Acquiring(showSkyHint = false))
                }
                // Re-keys the effect so the listener is registered again under the new permission,
                // which can add the GPS provider once fine access is granted.
                retryToken.intValue++
            }
        }
    }

    // Asks for both fine and coarse location permission; either one is enough to track.
    val requestPermissions: () -> Unit = {
        permissionLauncher.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ),
        )
    }

    // Clearing optedIn changes an effect key; the old effect's onDispose removes the listener, and
    // the new effect does not start updates.
    val stopTracking: () -> Unit = {
        optedIn.value = false
        hasAutoCenteredOnFirstFix.value = false
        updateState(previousAnnounced, announcement, announcementSeq, gpsState, GpsUiState.Off)
    }

    val dismissStatus: () -> Unit = {
        optedIn.value = false
        hasAutoCenteredOnFirstFix.value = false
        updateState(previousAnnounced, announcement, announcementSeq, gpsState, GpsUiState.Off)
    }

    // While waiting for a fix, surface the sky-visibility hint after ACQUIRING_SKY_HINT_DELAY_MS.
    // Keyed on the boolean so this restarts only when entering or leaving the acquiring state.
    val isAcquiring = gpsState.value is GpsUiState.Acquiring
    LaunchedEffect(isAcquiring) {
        // The effect runs on every change of the key, including leaving Acquiring, so it does
        // nothing unless the state is still Acquiring.
        if (gpsState.value is GpsUiState.Acquiring) {
            delay(ACQUIRING_SKY_HINT_DELAY_MS)
            // Re-checked after the delay because a fix or a stop may have arrived meanwhile. The
            // write skips updateState, so no announcement is made and previousAnnounced keeps the
            // earlier Acquiring value. Since isAcquiring stays true, the effect does not restart.
            if (gpsState.value is GpsUiState.Acquiring) {
                gpsState.value = GpsUiState.Acquiring(showSkyHint = true)
            }
        }
    }

    // Lifecycle observer for auto re-acquire (start/stop GPS by lifecycle)
    DisposableEffect(lifecycleOwner, optedIn.value, retryToken.intValue, areaId) {
        // Any change of these keys disposes this block, removing the observer and the listener,
        // and then runs it again from scratch.
        val manager = locationManager
        // Local to one run of the effect; null means nothing is registered, which guards against
        // double registration.
        var registeredListener: LocationListener? = null

        fun deliverLocation(location: Location) {
            // Only coarse access makes a fix approximate. A bearing is kept only for precise
            // fixes, and only when speed is unknown or at least 0.8 m/s. For example, 0.5 m/s
            // gives a null bearing.
            val isApprox = !hasFinePermission(context)
            // Bearing is only trusted for precise fixes while moving.
            val movementBearing = if (!isApprox && location.hasBearing() && (!location.hasSpeed() || location.speed >= 0.8f)) {
                normalizeHeadingDegrees(location.bearing)
            } else {
                null
            }
            // When the fix carries no accuracy, 25 m is assumed. Longitude comes before latitude.
            val fix = UserFix(
                location.longitude,
                location.latitude,
                if (location.hasAccuracy()) location.accuracy else 25f,
                isApprox,
                movementBearing,
            )
            val next = buildActiveGpsState(fix, currentAreaBounds.value)
            updateState(previousAnnounced, announcement, announcementSeq, gpsState, next)
            // Center the map once on the first fix, only if the user is near the area.
            if (!hasAutoCenteredOnFirstFix.value) {
                // The guard is set before the distance test, so a first fix far from the area uses
                // up the one auto-center, and later fixes near it never center the map.
                hasAutoCenteredOnFirstFix.value = true
                if (isNearArea(fix, currentAreaBounds.value)) {
                    centerOnUserSeq.intValue++
                }
            }
        }

        @Suppress("MissingPermission")
        fun startUpdates() {
            // Returns silently unless there is a manager, an opt-in, some location permission and
            // the services toggle is on.
            if (manager == null || !optedIn.value || !hasAnyLocationPermission(context) || !isServicesEnabled(locationManager)) return
            if (registeredListener != null) return // already active
            val listener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    deliverLocation(location)
                }
                @Deprecated("Deprecated in Java")
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
                override fun onProviderEnabled(provider: String) = Unit
                // This fires per provider. Disabling only GPS while the network provider remains
                // leaves the state as it is.
                override fun onProviderDisabled(provider: String) {
                    // Once Location services are fully off, show the "Turn on Location services" state.
                    if (!isServicesEnabled(locationManager)) {
                        updateState(previousAnnounced, announcement, announcementSeq, gpsState, GpsUiState.LocationServicesOff)
                    }
                }
            }
            // Stored before registering so that stopUpdates can always remove the listener and the
            // guard above sees it as active.
            registeredListener = listener
            val fine = hasFinePermission(context)
            // GPS is used only with fine permission. A provider whose check throws is treated as
            // disabled.
            val providers = buildList {
                if (fine && runCatching { manager.isProviderEnabled(LocationManager.GPS_PROVIDER) }.getOrDefault(false)) {
                    add(LocationManager.GPS_PROVIDER)
                }
                if (runCatching { manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) }.getOrDefault(false)) {
                    add(LocationManager.NETWORK_PROVIDER)
                }
            }
            // When no provider reports enabled, GPS is requested anyway and any exception is
            // discarded. No cached fix is delivered on this path.
            if (providers.isEmpty()) {
                runCatching {
                    // Updates arrive at most every 2000 ms or every 3 m moved, and the listener
                    // runs on the main looper, so state writes happen on the main thread.
                    manager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        2000L,
                        3f,
                        listener,
                        Looper.getMainLooper(),
                    )
                }
            } else {
                val now = System.currentTimeMillis()
                var freshest: Location? = null
                providers.forEach { provider ->
                    runCatching {
                        manager.requestLocationUpdates(
                            provider,
                            2000L,
                            3f,
                            listener,
                            Looper.getMainLooper(),
                        )
                        val last = manager.getLastKnownLocation(provider)
                        // Example: with now = 1,000,000, a fix at 900,000 is 100,000 ms old and
                        // accepted. One at 870,000 is 130,000 ms old and rejected. Between
                        // providers, the newer time wins.
                        if (last != null && now - last.time <= MAX_CACHED_FIX_AGE_MS &&
                            (freshest == null || last.time > freshest!!.time)
                        ) {
                            freshest = last
                        }
                    }
                }
                // Delivering the cached fix shows Active at once, and may trigger auto-centering,
                // before the first live callback arrives.
                freshest?.let { deliverLocation(it) }
            }
        }

        fun stopUpdates() {
            // The field is cleared first, so a second call, for example from pause followed by
            // dispose, does nothing.
            registeredListener?.let { listener ->
                registeredListener = null
                runCatching { manager?.removeUpdates(listener) }
            }
        }

        // Resume re-checks everything, because permissions and the services toggle may have
        // changed outside the app. Pause removes the listener, so no updates are received while
        // paused.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    if (optedIn.value) {
                        if (!isServicesEnabled(locationManager)) {
                            updateState(previousAnnounced, announcement, announcementSeq, gpsState, GpsUiState.LocationServicesOff)
                        } else if (!hasAnyLocationPermission(context)) {
                            // If permission was revoked while away, startTrackingIfReady with no
                            // prompt sets PermissionDenied. The resume path never shows the
                            // permission dialog.
                            startTrackingIfReady(
                                context, locationManager, optedIn, previousAnnounced, announcement, announcementSeq,
                                gpsState, hasRequestedPermission, retryToken, requestPermissionIfMissing = false,
                            )
                        } else {
                            if (gpsState.value !is GpsUiState.Active && gpsState.value !is GpsUiState.Acquiring) {
                                updateState(previousAnnounced, announcement, announcementSeq, gpsState, GpsUiState.Acquiring(showSkyHint = false))
                            }
                            startUpdates()
                        }
                    } else if (gpsState.value is GpsUiState.PermissionDenied) {
                        // If permission was granted in settings after a denial, tracking starts
                        // now. The optedIn and retryToken changes then re-run this effect, which
                        // removes the registration and registers again.
                        if (hasAnyLocationPermission(context)) {
                            startTrackingIfReady(
                                context, locationManager, optedIn, previousAnnounced, announcement, announcementSeq,
                                gpsState, hasRequestedPermission, retryToken, requestPermissionIfMissing = false,
                            )
                            startUpdates()
                        }
                    } else if (gpsState.value == GpsUiState.LocationServicesOff && isServicesEnabled(locationManager)) {
                        // Location services were turned back on — resume automatically.
                        startTrackingIfReady(
                            context, locationManager, optedIn, previousAnnounced, announcement, announcementSeq,
                            gpsState, hasRequestedPermission, retryToken, requestPermissionIfMissing = false,
                        )
                        startUpdates()
                    }
                }
                Lifecycle.Event.ON_PAUSE -> {
                    stopUpdates()
                }
                else -> Unit
            }
        }
        // LifecycleRegistry replays events up to the current state to a new observer, so when
        // already resumed the ON_RESUME branch runs here too. The registeredListener check keeps
        // the start below from registering twice.
        lifecycleOwner.lifecycle.addObserver(observer)

        // Auto-start if already opted in and resumed
        if (optedIn.value && lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            startUpdates()
        }

        // Runs on any key change or when leaving composition, so the observer and the listener
        // never outlive their effect run.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            stopUpdates()
        }
    }

    // Single-tap state machine for the my-location button. Permission is only requested from
    // a user action.
    val onMyLocationButtonClick: () -> Unit = {
        when (val current = gpsState.value) {
            is GpsUiState.Active -> {
                // Already tracking, so a tap only asks the map to recenter.
                centerOnUserSeq.intValue++
            }
            is GpsUiState.Acquiring -> {
                // Still waiting for a fix; nothing to do.
            }
            is GpsUiState.PermissionDenied -> {
                // The system will not show the dialog again, so the only route left is the app
                // settings screen.
                if (current.isPermanent) {
                    openAppSettings()
                } else {
                    // The permission launcher callback refreshes the state.
                    hasAutoCenteredOnFirstFix.value = false
                    requestPermissions()
                }
            }
            GpsUiState.Off,
            GpsUiState.LocationServicesOff,
            -> {
                // A new session from Off may auto-center on its first fix again.
                hasAutoCenteredOnFirstFix.value = false
                // Check Location services first, before asking for location permission at all.
                if (!isServicesEnabled(locationManager)) {
                    // Marks the opt-in, so once services are switched on, the ON_RESUME handling
                    // continues tracking without another tap.
                    optedIn.value = true
                    updateState(previousAnnounced, announcement, announcementSeq, gpsState, GpsUiState.LocationServicesOff)
                } else if (hasAnyLocationPermission(context)) {
                    startTrackingIfReady(
                        context, locationManager, optedIn, previousAnnounced, announcement, announcementSeq,
                        gpsState, hasRequestedPermission, retryToken, requestPermissionIfMissing = false,
                    )
                } else {
                    requestPermissions()
                }
            }
        }
    }

    // Asking for both permissions again while coarse is held is how the fine upgrade prompt is
    // shown. The launcher callback then refreshes the state.
    val onRequestPrecise: () -> Unit = {
        val activity = context.findActivity()
        val shouldShowRationale = activity?.let {
            ActivityCompat.shouldShowRequestPermissionRationale(it, Manifest.permission.ACCESS_FINE_LOCATION)
        } ?: false
        if (hasRequestedFineUpgrade.value && !shouldShowRationale && !hasFinePermission(context)) {
            // Android may not show the runtime prompt if the user previously denied it.
            // In that case, "Request precise" routes to the system settings screen.
            openAppSettings()
        } else {
            hasRequestedFineUpgrade.value = true
            requestPermissions()
        }
    }

    // Reading each .value here subscribes this composable, so any change recomposes it and
    // produces a new snapshot.
    return AreaGpsController(
        state = gpsState.value,
        announcement = announcement.value,
        announcementSeq = announcementSeq.intValue,
        centerOnUserSeq = centerOnUserSeq.intValue,
        onMyLocationButtonClick = onMyLocationButtonClick,
        onStop = stopTracking,
        onViewMyLocation = { if (gpsState.value is GpsUiState.Active) centerOnUserSeq.intValue++ },
        onRequestPrecise = onRequestPrecise,
        onOpenAppSettings = openAppSettings,
        onOpenLocationSettings = openLocationSettings,
        onDismissStatus = dismissStatus,
    )
}

// ── Helpers ──────────────────────────────────────────────────────────────────

private fun hasFinePermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

private fun hasCoarsePermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

/** True if either fine or coarse location permission is granted. */
private fun hasAnyLocationPermission(context: Context): Boolean =
    hasFinePermission(context) || hasCoarsePermission(context)

/** Whether the device-wide Location services master toggle is on. */
private fun isServicesEnabled(locationManager: LocationManager?): Boolean =
    locationManager?.let { LocationManagerCompat.isLocationEnabled(it) } ?: false

/**
 * Publishes a new [GpsUiState] and records an announcement when [gpsTransitionAnnouncement]
 * returns one for the transition.
 */
private fun updateState(
    previousAnnounced: androidx.compose.runtime.MutableState<GpsUiState>,
    announcement: androidx.compose.runtime.MutableState<String>,
    announcementSeq: androidx.compose.runtime.MutableIntState,
    gpsState: androidx.compose.runtime.MutableState<GpsUiState>,
    next: GpsUiState,
) {
    // The announcement is derived from previousAnnounced rather than gpsState, which can differ
    // after the sky-hint write. Bumping the counter makes an identical message count as new.
    val message = gpsTransitionAnnouncement(previousAnnounced.value, next)
    if (message != null) {
        announcement.value = message
        announcementSeq.intValue++
    }
    // Both states are set to the same value, so the next transition is measured from this one.
    previousAnnounced.value = next
    gpsState.value = next
}

/**
 * Shared start path for button taps, resume handling and permission recovery. Every branch sets
 * optedIn, and the services toggle is checked before permission.
 */
private fun startTrackingIfReady(
    context: Context,
    locationManager: LocationManager?,
    optedIn: androidx.compose.runtime.MutableState<Boolean>,
    previousAnnounced: androidx.compose.runtime.MutableState<GpsUiState>,
    announcement: androidx.compose.runtime.MutableState<String>,
    announcementSeq: androidx.compose.runtime.MutableIntState,
    gpsState: androidx.compose.runtime.MutableState<GpsUiState>,
    hasRequestedPermission: androidx.compose.runtime.MutableState<Boolean>,
    retryToken: androidx.compose.runtime.MutableIntState,
    requestPermissionIfMissing: Boolean,
) {
    // Check the device-wide Location services toggle before touching permission.
    if (!isServicesEnabled(locationManager)) {
        optedIn.value = true
        updateState(previousAnnounced, announcement, announcementSeq, gpsState, GpsUiState.LocationServicesOff)
        return
    }

    if (!hasAnyLocationPermission(context)) {
        optedIn.value = true
        // With this flag set, the state is left untouched for the caller's own permission request.
        if (requestPermissionIfMissing) {
            // Leave the state as is; the caller handles the permission request.
            return
        } else {
            // Permission not yet granted — determine if we can still request
            val activity = context.findActivity()
            val shouldShowRationale = activity?.let {
                ActivityCompat.shouldShowRequestPermissionRationale(it, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(it, Manifest.permission.ACCESS_COARSE_LOCATION)
            } ?: false
            // Same permanence rule as the launcher callback: denial is permanent only after an
            // earlier request with no rationale now offered.
            val permanentlyDenied = hasRequestedPermission.value && !shouldShowRationale
            updateState(previousAnnounced, announcement, announcementSeq, gpsState, GpsUiState.PermissionDenied(isPermanent = permanentlyDenied))
        }
    } else {
        // Permission granted — move to acquiring
        optedIn.value = true
        // If already active, don't re-enter acquiring
        if (gpsState.value !is GpsUiState.Active) {
            updateState(previousAnnounced, announcement, announcementSeq, gpsState, GpsUiState.Acquiring(showSkyHint = false))
        }
        // Re-keys the tracking effect so the listener is registered again for the new session.
        retryToken.intValue++
    }
}

/**
 * Follows baseContext through the ContextWrapper chain and returns the first Activity found. It
 * returns null when the chain ends without one, which makes the rationale checks above read as
 * false.
 */
fun Context.findActivity(): Activity? {
    var current = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
