/*
 * Turns location permission, the system location switch and LocationManager updates into one
 * ListLocationState, plus callbacks for a Compose screen. rememberCatalogLocationController holds
 * the state and the saveable opt-in flags, and launches the permission dialog. It also runs a
 * lifecycle-bound effect that registers a listener while the screen is resumed and the user has
 * opted in. startTrackingIfReady picks LocationServicesOff, PermissionDenied or Acquiring and
 * bumps retryToken, which recreates the effect so startUpdates runs again. deliverLocation
 * publishes fixes as Active, and stopUpdates removes the listener on pause or dispose.
 */
package org.garrero.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.jvm.internal.Ref

/** Holds the list's location state together with the callbacks that drive it. */
class CatalogLocationController(
    val state: ListLocationState,
    val onStartLocation: () -> Unit,
    val onStopLocation: () -> Unit,
    val onRequestPrecise: () -> Unit,
    val onOpenAppSettings: () -> Unit,
    val onOpenLocationSettings: () -> Unit,
)

/** Where the list's location stands: off, looking for a fix, a fix, or why none can come. */
sealed interface ListLocationState {
    data object Off : ListLocationState
    data object Acquiring : ListLocationState
    data class Active(val fix: UserFix) : ListLocationState
    data class PermissionDenied(val isPermanent: Boolean) : ListLocationState
    data object LocationServicesOff : ListLocationState
}

/**
 * Returns a fresh controller on every recomposition that carries the current state value; active =
 * false always forces the state back to Off, and requireFreshFix is an effect key, so changing it
 * re-registers the listener.
 */
@Composable
fun rememberCatalogLocationController(
    active: Boolean,
    requireFreshFix: Boolean = false,
): CatalogLocationController {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // A null manager is treated everywhere as location services being off, and startUpdates
    // returns early on it.
    val locationManager = remember(context) {
        context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    }
    val state = remember { mutableStateOf<ListLocationState>(ListLocationState.Off) }
    // Saveable so the user's choice to track survives recreation; the effect only registers a
    // listener while this is true.
    val optedIn = rememberSaveable { mutableStateOf(false) }
    // Used to tell a permanent denial from a first one. If permission was already requested once
    // and the system no longer offers a rationale, the denial is treated as permanent: a first
    // denial gives isPermanent = false, and a repeat denial without rationale gives true.
    val hasRequestedPermission = rememberSaveable { mutableStateOf(false) }
    // Lets onRequestPrecise send the user to app settings after one precise-upgrade request has
    // already been made.
    val hasRequestedFineUpgrade = rememberSaveable { mutableStateOf(false) }
    // Bumped to restart the location effect after a new start request.
    val retryToken = remember { mutableIntStateOf(0) }

    // runCatching drops any exception from startActivity, so a missing settings screen does
    // nothing instead of crashing.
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
        runCatching {
            context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }
    }

    // The result map only reflects this request, so each permission also falls back to a live
    // checkSelfPermission; either fine or coarse counts as granted.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { results ->
        val fine = results[Manifest.permission.ACCESS_FINE_LOCATION] == true || hasFinePermission(context)
        val coarse = results[Manifest.permission.ACCESS_COARSE_LOCATION] == true || hasCoarsePermission(context)
        if (!fine && !coarse) {
            val activity = context.findActivity()
            val showRationale = activity != null &&
                (
                    ActivityCompat.shouldShowRequestPermissionRationale(
                        activity,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                    ) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(
                            activity,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                        )
                    )
            val isPermanent = hasRequestedPermission.value && !showRationale
            hasRequestedPermission.value = true
            optedIn.value = false
            state.value = ListLocationState.PermissionDenied(isPermanent = isPermanent)
        } else {
            hasRequestedPermission.value = true
            // Permission alone is not enough: with the system location switch off, the state
            // becomes LocationServicesOff and optedIn is left unchanged.
            if (!isServicesEnabled(locationManager)) {
                state.value = ListLocationState.LocationServicesOff
            } else {
                optedIn.value = true
                if (state.value !is ListLocationState.Active) {
                    state.value = ListLocationState.Acquiring
                }
                // Changing the token is a key of the DisposableEffect below, so it is recreated
                // and calls startUpdates now that permission exists.
                retryToken.intValue += 1
            }
        }
    }

    val requestPermissions = {
        permissionLauncher.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ),
        )
    }

    // Deactivating resets to Off; the effect keyed on active then disposes the listener. On
    // activation, tracking starts without user action only from Off with permission and services
    // already available, so denied or services-off states wait for the user.
    LaunchedEffect(active) {
        if (!active) {
            optedIn.value = false
            state.value = ListLocationState.Off
        } else {
            if (state.value == ListLocationState.Off && hasAnyLocationPermission(context) && isServicesEnabled(locationManager)) {
                startTrackingIfReady(
                    context,
                    locationManager,
                    optedIn,
                    state,
                    hasRequestedPermission,
                    retryToken,
                )
            }
        }
    }

    // Any key change disposes the old effect, removing its listener, and builds a new one.
    // registeredListener is shared by the observer, startUpdates and stopUpdates within one effect
    // instance so that at most one listener is registered.
    DisposableEffect(lifecycleOwner, optedIn.value, active, retryToken.intValue, requireFreshFix) {
        val registeredListener = Ref.ObjectRef<LocationListener?>()

        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Permissions and the location switch may have changed while the screen was
                // paused, for example in settings, so each resume re-checks them before restarting
                // updates.
                Lifecycle.Event.ON_RESUME -> {
                    if (active && optedIn.value) {
                        when {
                            !isServicesEnabled(locationManager) ->
                                state.value = ListLocationState.LocationServicesOff
                            // Permission was revoked while away; startTrackingIfReady moves the
                            // state to PermissionDenied.
                            !hasAnyLocationPermission(context) ->
                                startTrackingIfReady(
                                    context,
                                    locationManager,
                                    optedIn,
                                    state,
                                    hasRequestedPermission,
                                    retryToken,
                                )
                            else -> {
                                // An existing Active fix stays visible while updates restart
                                // instead of flashing back to Acquiring.
                                if (state.value !is ListLocationState.Active) {
                                    state.value = ListLocationState.Acquiring
                                }
                                startUpdates(
                                    locationManager,
                                    active,
                                    registeredListener,
                                    requireFreshFix,
                                    context,
                                    this,
                                    state,
                                    optedIn,
                                )
                            }
                        }
                    } else if (active && state.value is ListLocationState.PermissionDenied && hasAnyLocationPermission(context)) {
                        // The user granted permission elsewhere after a denial.
                        // startTrackingIfReady sets optedIn and bumps the token, so the
                        // startUpdates call below passes its opt-in check, and the effect is then
                        // recreated with the new key.
                        startTrackingIfReady(
                            context,
                            locationManager,
                            optedIn,
                            state,
                            hasRequestedPermission,
                            retryToken,
                        )
                        startUpdates(
                            locationManager,
                            active,
                            registeredListener,
                            requireFreshFix,
                            context,
                            this,
                            state,
                            optedIn,
                        )
                    } else if (active && state.value == ListLocationState.LocationServicesOff && isServicesEnabled(locationManager)) {
                        // The user turned location back on after it was off; same restart path as
                        // the permission case above.
                        startTrackingIfReady(
                            context,
                            locationManager,
                            optedIn,
                            state,
                            hasRequestedPermission,
                            retryToken,
                        )
                        startUpdates(
                            locationManager,
                            active,
                            registeredListener,
                            requireFreshFix,
                            context,
                            this,
                            state,
                            optedIn,
                        )
                    }
                }
                // Updates run only while resumed; the ON_RESUME branch registers them again.
                Lifecycle.Event.ON_PAUSE -> stopUpdates(locationManager, registeredListener, this)
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Covers an effect created while the screen is already resumed. If the observer's own
        // ON_RESUME already registered a listener, the registeredListener check in startUpdates
        // prevents a second registration.
        if (active && optedIn.value && lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            startUpdates(
                locationManager,
                active,
                registeredListener,
                requireFreshFix,
                context,
                this,
                state,
                optedIn,
            )
        }
        // Removing the observer before stopping keeps a late lifecycle event from registering a
        // listener on a disposed effect.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            stopUpdates(locationManager, registeredListener, this)
        }
    }

    // Chooses what a start tap does from the current state. A permanent denial opens app settings
    // because the system dialog would not appear.
    val onStartLocation = {
        when (val current = state.value) {
            is ListLocationState.PermissionDenied -> {
                if (current.isPermanent) {
                    openAppSettings()
                } else {
                    requestPermissions()
                }
            }
            ListLocationState.Off,
            ListLocationState.LocationServicesOff,
            ListLocationState.Acquiring,
            is ListLocationState.Active,
            -> {
                // optedIn is set even with services off, so returning from location settings
                // resumes tracking through the ON_RESUME branch.
                if (!isServicesEnabled(locationManager)) {
                    optedIn.value = true
                    state.value = ListLocationState.LocationServicesOff
                } else if (hasAnyLocationPermission(context)) {
                    startTrackingIfReady(
                        context,
                        locationManager,
                        optedIn,
                        state,
                        hasRequestedPermission,
                        retryToken,
                    )
                } else {
                    requestPermissions()
                }
            }
        }
    }
    // Clearing optedIn changes an effect key, which disposes the effect and removes the listener.
    val onStopLocation = {
        optedIn.value = false
        state.value = ListLocationState.Off
    }
    // The first tap asks for both permissions again. After one upgrade request, with no rationale
    // offered and still no fine permission, it opens app settings instead.
    val onRequestPrecise = {
        val activity = context.findActivity()
        val showRationale = activity != null &&
            ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                Manifest.permission.ACCESS_FINE_LOCATION,
            )
        if (hasRequestedFineUpgrade.value && !showRationale && !hasFinePermission(context)) {
            openAppSettings()
        } else {
            hasRequestedFineUpgrade.value = true
            requestPermissions()
        }
    }

    return CatalogLocationController(
        state = state.value,
        onStartLocation = onStartLocation,
        onStopLocation = onStopLocation,
        onRequestPrecise = onRequestPrecise,
        onOpenAppSettings = openAppSettings,
        onOpenLocationSettings = openLocationSettings,
    )
}

private fun hasFinePermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_FINE_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED

private fun hasCoarsePermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED

/**
 * Coarse alone is enough to track; fine only adds GPS and clears isApproximateOnly.
 */
private fun hasAnyLocationPermission(context: Context): Boolean =
    hasFinePermission(context) || hasCoarsePermission(context)

/**
 * A null manager counts as disabled.
 */
private fun isServicesEnabled(locationManager: LocationManager?): Boolean {
    return locationManager != null && LocationManagerCompat.isLocationEnabled(locationManager)
}

/**
 * Checks services first, then permission, then starts tracking. Every path sets optedIn to true,
 * so a later resume or settings change can pick tracking back up. Only the success path bumps
 * retryToken to re-run the effect.
 */
private fun startTrackingIfReady(
    context: Context,
    locationManager: LocationManager?,
    optedIn: MutableState<Boolean>,
    state: MutableState<ListLocationState>,
    hasRequestedPermission: MutableState<Boolean>,
    retryToken: MutableIntState,
) {
    if (!isServicesEnabled(locationManager)) {
        optedIn.value = true
        state.value = ListLocationState.LocationServicesOff
        return
    }
    if (!hasAnyLocationPermission(context)) {
        optedIn.value = true
        val activity = context.findActivity()
        val showRationale = activity != null &&
            (
                ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                ) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(
                        activity,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    )
                )
        // Same rule as the permission callback: it is permanent only if a request was already made
        // and the system no longer offers a rationale.
        state.value = ListLocationState.PermissionDenied(
            isPermanent = hasRequestedPermission.value && !showRationale,
        )
        return
    }
    optedIn.value = true
    // An existing Active fix is kept rather than replaced by Acquiring.
    if (state.value !is ListLocationState.Active) {
        state.value = ListLocationState.Acquiring
    }
    retryToken.intValue += 1
}

/**
 * Clears the reference before removeUpdates, so a later startUpdates can register again even if
 * removal throws.
 */
private fun stopUpdates(
    locationManager: LocationManager?,
    registeredListener: Ref.ObjectRef<LocationListener?>,
    scope: DisposableEffectScope,
) {
    val activeListener = registeredListener.element ?: return
    registeredListener.element = null
    runCatching {
        locationManager?.removeUpdates(activeListener)
    }
}

/**
 * Registers one listener on the main looper for each enabled provider every 3 seconds. Unless a
 * fresh fix is required, it delivers the newest cached fix once. It returns without registering if
 * the manager is missing, the screen is inactive or not opted in, permission or services are off,
 * or a listener already exists.
 */
private fun startUpdates(
    locationManager: LocationManager?,
    active: Boolean,
    registeredListener: Ref.ObjectRef<LocationListener?>,
    requireFreshFix: Boolean,
    context: Context,
    scope: DisposableEffectScope,
    state: MutableState<ListLocationState>,
    optedIn: MutableState<Boolean>,
) {
    val manager = locationManager ?: return
    if (!active || !optedIn.value) return
    if (!hasAnyLocationPermission(context)) return
    if (!isServicesEnabled(locationManager)) return
    if (registeredListener.element != null) return

    // Uses the same monotonic clock as Location.elapsedRealtimeNanos, so the age check in
    // onLocationChanged is immune to wall-clock changes.
    val sessionStartedAtNanos = SystemClock.elapsedRealtimeNanos()
    // With a fresh fix required, every update is passed on. Otherwise the platform filters moves
    // under 25 m, and deliverLocation further skips moves under 100 m.
    val minUpdateDistanceMeters = if (requireFreshFix) 0f else 25f
    val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            // Fixes older than this session are ignored when a fresh fix is required.
            if (requireFreshFix && location.elapsedRealtimeNanos < sessionStartedAtNanos) return
            deliverLocation(context, state, location)
        }

        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

        override fun onProviderEnabled(provider: String) = Unit

        // One provider turning off leaves the state alone as long as location as a whole is still
        // enabled.
        override fun onProviderDisabled(provider: String) {
            if (!isServicesEnabled(locationManager)) {
                state.value = ListLocationState.LocationServicesOff
            }
        }
    }
    registeredListener.element = listener

    // GPS is only used with fine permission; network is used with either permission.
    // isProviderEnabled errors count as disabled.
    val providers = buildList {
        if (hasFinePermission(context) && runCatching { manager.isProviderEnabled(LocationManager.GPS_PROVIDER) }.getOrDefault(false)) {
            add(LocationManager.GPS_PROVIDER)
        }
        if (runCatching { manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) }.getOrDefault(false)) {
            add(LocationManager.NETWORK_PROVIDER)
        }
    }
    // With no enabled provider, a GPS request is still attempted, and any exception is dropped.
    // The listener stays in registeredListener either way, so startUpdates does not retry until
    // stopUpdates clears it.
    if (providers.isEmpty()) {
        runCatching {
            manager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                3_000L,
                minUpdateDistanceMeters,
                listener,
                Looper.getMainLooper(),
            )
        }
        return
    }

    // Wall-clock milliseconds, matching Location.time. With the 120 s limit, a cached fix 90 s old
    // is accepted and one 150 s old is ignored.
    val now = System.currentTimeMillis()
    var freshest: android.location.Location? = null
    providers.forEach { provider ->
        runCatching {
            manager.requestLocationUpdates(
                provider,
                3_000L,
                minUpdateDistanceMeters,
                listener,
                Looper.getMainLooper(),
            )
            val cached = if (requireFreshFix) {
                null
            } else {
                runCatching { manager.getLastKnownLocation(provider) }.getOrNull()
            }
            // Keeps only the newest acceptable cached fix across providers; a failed registration
            // for one provider skips its cached fix.
            if (cached != null && now - cached.time <= MAX_LIST_CACHED_FIX_AGE_MS) {
                if (freshest == null || cached.time > freshest!!.time) {
                    freshest = cached
                }
            }
        }
    }
    // The cached fix is delivered once, after all providers are registered, so it goes through the
    // same movement filter as live updates.
    freshest?.let { deliverLocation(context, state, it) }
}

/**
 * Builds a UserFix and publishes it as Active unless it barely differs from the current fix.
 * Missing accuracy defaults to 25 m, and isApproximateOnly reflects the permission held at
 * delivery time, not the provider.
 */
private fun deliverLocation(
    context: Context,
    state: MutableState<ListLocationState>,
    location: Location,
) {
    val next = UserFix(
        lon = location.longitude,
        lat = location.latitude,
        accuracyMeters = if (location.hasAccuracy()) location.accuracy else 25f,
        isApproximateOnly = !hasFinePermission(context),
    )
    val existing = (state.value as? ListLocationState.Active)?.fix
    if (existing != null) {
        val movedMeters = haversineMeters(
            existing.lon,
            existing.lat,
            next.lon,
            next.lat,
        )
        // Small moves are skipped unless the fix became precise.
        val precisionUpgraded = existing.isApproximateOnly && !next.isApproximateOnly
        // With an existing approximate fix, a precise fix 40 m away is still published because of
        // the upgrade. Two fixes of the same precision 80 m apart are dropped, and 120 m apart are
        // published.
        if (movedMeters < PROXIMITY_RECOMPUTE_DISPLACEMENT_METERS && !precisionUpgraded) return
    }
    state.value = ListLocationState.Active(next)
}

/**
 * Two minutes; older cached fixes are not shown as the starting position.
 */
private const val MAX_LIST_CACHED_FIX_AGE_MS = 120_000L
