/*
 * Hosts a MapLibre MapView in Compose for one area's trail map. It forwards the host lifecycle to
 * the view and wires the map's listeners once the map is ready. Those listeners outlive
 * recompositions, so they read parameters through rememberUpdatedState holders instead of captured
 * values. Every path checks isDestroyed first, so nothing reaches the caller after teardown. The
 * last camera is reported on destroy or dispose, and only after the initial camera has been
 * framed. A tap on a rendered trail line becomes a trailId selection.
 */
package org.garrero.app

import android.graphics.RectF
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import kotlin.math.abs

/**
 * The caller owns selection, follow mode and the saved camera. This composable reports map events
 * back through the callbacks rather than changing that state itself.
 */
@Composable
fun TrailMapCanvas(
    area: AreaSummary,
    areaFeatureCollection: FeatureCollection?,
    trails: List<PreparedTrail>,
    conditionFeatures: List<Feature>?,
    selectedId: String?,
    showConditions: Boolean,
    isFollowing: Boolean,
    headingDegrees: Float?,
    usesOfflineStyleFallback: Boolean,
    gpsState: GpsUiState,
    centerOnUserSeq: Int,
    initialCamera: TrailMapCamera,
    focusCamera: TrailMapCamera?,
    focusSeq: Int,
    onSelect: (String) -> Unit,
    onClearSelection: () -> Unit,
    onFollowLock: () -> Unit,
    onUserPanGesture: () -> Unit,
    onCameraIdle: (TrailMapCamera) -> Unit,
    onOfflineStyleFallback: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val density = LocalDensity.current.density
    // The view is remembered without keys, so one MapView lives for the whole composition.
    // View.generateViewId gives it an id that is unique in the view hierarchy.
    val mapView = remember {
        MapView(context).apply {
            id = View.generateViewId()
        }
    }

    // Latest parameter values, read from the long-lived map listeners.
    val latestOnSelect by rememberUpdatedState(onSelect)
    val latestOnOfflineFallback by rememberUpdatedState(onOfflineStyleFallback)
    val latestOnCameraIdle by rememberUpdatedState(onCameraIdle)
    val latestOnUserPanGesture by rememberUpdatedState(onUserPanGesture)
    val latestIsFollowing by rememberUpdatedState(isFollowing)
    val latestHeadingDegrees by rememberUpdatedState(headingDegrees)
    val latestArea by rememberUpdatedState(area)
    val latestTrails by rememberUpdatedState(trails)
    val latestSelectedId by rememberUpdatedState(selectedId)
    val latestGpsState by rememberUpdatedState(gpsState)
    val latestCenterOnUserSeq by rememberUpdatedState(centerOnUserSeq)
    val latestInitialCamera by rememberUpdatedState(initialCamera)

    var mapRef by remember { mutableStateOf<MapLibreMap?>(null) }
    // Both values are keyed on area.id and usesOfflineStyleFallback. Changing the area, or
    // switching to the fallback style, resets them to null and false, so camera reports stop until
    // the new area is framed again.
    var activeStyle by remember(area.id, usesOfflineStyleFallback) { mutableStateOf<Style?>(null) }
    var initialCameraFramed by remember(area.id, usesOfflineStyleFallback) { mutableStateOf(false) }
    // Set to true at teardown and never reset here. It gates every lifecycle forward and listener,
    // because the remembered MapView cannot be used again after onDestroy.
    var isDestroyed by remember { mutableStateOf(false) }
    // Default logo and attribution margins, captured once the map is ready.
    var baseLogoLeftPx by remember { mutableIntStateOf(0) }
    var baseAttrLeftPx by remember { mutableIntStateOf(0) }
    var handledFocusSeq by remember { mutableIntStateOf(0) }
    var handledCenterSeq by remember { mutableIntStateOf(0) }
    // Zoom the heading cone was last sized for; follows the camera once it moves by 0.25 or more.
    var coneZoomBucket by remember(area.id) { mutableDoubleStateOf(initialCamera.zoom) }
    var wasFollowingLockActive by remember { mutableStateOf(false) }

    // Whenever this effect is disposed, for whatever reason, the view is destroyed, because
    // onDispose runs the same teardown as ON_DESTROY.
    DisposableEffect(lifecycleOwner, mapView) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> if (!isDestroyed) mapView.onStart()
                Lifecycle.Event.ON_RESUME -> if (!isDestroyed) mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> if (!isDestroyed) mapView.onPause()
                Lifecycle.Event.ON_STOP -> if (!isDestroyed) mapView.onStop()
                // The camera is read while mapRef is still set. The flags are then cleared before
                // onDestroy, so listeners that fire during teardown return early.
                Lifecycle.Event.ON_DESTROY -> if (!isDestroyed) {
                    // Report the final camera before the map is released.
                    mapRef?.cameraPosition?.let { pos ->
                        val target = pos.target
                        // The initialCameraFramed guard stops a camera taken before the initial
                        // framing from overwriting the caller's saved position.
                        if (initialCameraFramed && target != null) {
                            latestOnCameraIdle(
                                TrailMapCamera(
                                    latitude = target.latitude,
                                    longitude = target.longitude,
                                    zoom = pos.zoom,
                                ),
                            )
                        }
                    }
                    isDestroyed = true
                    mapRef = null
                    activeStyle = null
                    mapView.onDestroy()
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Bring the map up to the host's current state when it is already started or resumed.
        if (!isDestroyed && lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            mapView.onStart()
        }
        if (!isDestroyed && lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            mapView.onResume()
        }
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Destroy the map once, unless the observer already did.
            if (!isDestroyed) {
                mapRef?.cameraPosition?.let { pos ->
                    val target = pos.target
                    if (initialCameraFramed && target != null) {
                        latestOnCameraIdle(
                            TrailMapCamera(
                                latitude = target.latitude,
                                longitude = target.longitude,
                                zoom = pos.zoom,
                            ),
                        )
                    }
                }
                isDestroyed = true
                mapRef = null
                activeStyle = null
                mapView.onDestroy()
            }
        }
    }

    // This effect is keyed only on mapView, so the load-failure listener and the map listeners are
    // attached once per view. A failed style load asks the caller to switch to the offline style
    // fallback.
    DisposableEffect(mapView) {
        val failListener = MapView.OnDidFailLoadingMapListener {
            if (!isDestroyed) latestOnOfflineFallback()
        }
        mapView.addOnDidFailLoadingMapListener(failListener)
        // The map can arrive after the view has been destroyed, so the isDestroyed check drops a
        // late callback. With rotate and tilt gestures off, the user cannot rotate or tilt the
        // map.
        mapView.getMapAsync { map ->
            if (isDestroyed) return@getMapAsync
            val uiSettings = map.uiSettings
            uiSettings.isRotateGesturesEnabled = false
            uiSettings.isTiltGesturesEnabled = false
            uiSettings.isCompassEnabled = false
            // Remember the default margins before any offset is applied.
            baseLogoLeftPx = uiSettings.logoMarginLeft
            baseAttrLeftPx = uiSettings.attributionMarginLeft
            // Only the gesture reason triggers the callback. Camera moves started in code use
            // other reasons, so the map's own follow animations do not end following.
            map.addOnCameraMoveStartedListener { reason ->
                if (isDestroyed) return@addOnCameraMoveStartedListener
                // A user pan while following the location hands control back to the caller.
                if (reason == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE &&
                    latestIsFollowing
                ) {
                    latestOnUserPanGesture()
                }
            }
            map.addOnCameraIdleListener {
                // Idle events that come before the initial framing are ignored for both camera
                // reports and cone sizing.
                if (isDestroyed || !initialCameraFramed) return@addOnCameraIdleListener
                val pos = map.cameraPosition
                val target = pos.target
                if (target != null) {
                    latestOnCameraIdle(
                        TrailMapCamera(
                            latitude = target.latitude,
                            longitude = target.longitude,
                            zoom = pos.zoom,
                        ),
                    )
                }
                // The bucket changes only after a move of a quarter zoom level or more. Small
                // drifts therefore keep the same cone size.
                if (abs(pos.zoom - coneZoomBucket) >= 0.25) {
                    coneZoomBucket = pos.zoom
                }
            }
            // The listener returns true to consume the tap when a trail is hit. It returns false
            // otherwise, leaving the tap to other click handling.
            map.addOnMapClickListener { latLng ->
                if (isDestroyed) return@addOnMapClickListener false
                val screenPoint = map.projection.toScreenLocation(latLng)
                // Hit box around the tap, 24dp to each side.
                val tapSlopPx = 24f * density
                val box = RectF(
                    screenPoint.x - tapSlopPx,
                    screenPoint.y - tapSlopPx,
                    screenPoint.x + tapSlopPx,
                    screenPoint.y + tapSlopPx,
                )
                // Only the two named core trail layers are searched. Features in them that have no
                // trailId property are skipped, and the first remaining id in query order wins.
                val selectedFeatures = map.queryRenderedFeatures(
                    box,
                    "mo-trails-selected-core",
                    "mo-trails-unselected-core",
                )
                val hitId = selectedFeatures.firstNotNullOfOrNull { feature ->
                    if (feature.hasProperty("trailId")) feature.getStringProperty("trailId") else null
                }
                if (hitId != null) {
                    latestOnSelect(hitId)
                    true
                } else {
                    false
                }
            }
            // mapRef is assigned last. Until the listeners are in place, the teardown paths see
            // null and skip the camera report.
            mapRef = map
        }
        onDispose {
            // Only the failure listener is removed here. The map listeners stay attached to the
            // map and stop acting through their isDestroyed checks.
            mapView.removeOnDidFailLoadingMapListener(failListener)
        }
    }
}
