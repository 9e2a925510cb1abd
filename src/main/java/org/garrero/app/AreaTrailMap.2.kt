/*
 * Shows an area's trails on an embedded MapLibre MapView inside Compose and keeps the map in step
 * with trail selection, GPS position, heading and camera requests. One MapView is created for each
 * area and full-screen mode and is tied to the host lifecycle. When getMapAsync delivers the map,
 * it is stored in mapRef, which starts a style load; the loaded style is published in activeStyle,
 * and that gates the effects that push trail GeoJSON, selection dimming and user-location layers.
 * Camera requests arrive as rising sequence numbers that are compared against handled counters, so
 * each request runs only once. All callbacks share isDestroyed, so late asynchronous callbacks do
 * nothing after teardown.
 */
package org.garrero.app

import android.graphics.RectF
import android.view.MotionEvent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource

@Composable
internal fun TrailMapCanvas(
    area: AreaSummary,
    trails: List<PreparedTrail>,
    selectedTrailId: String?,
    cameraFocusRequest: Pair<String, Int>,
    gpsState: GpsUiState,
    centerOnUserSeq: Int,
    isOfflineCanvas: Boolean,
    onOfflineFallback: () -> Unit,
    isFullScreen: Boolean,
    initialCamera: TrailMapCamera?,
    onCameraIdle: (TrailMapCamera) -> Unit,
    onSelectTrail: (String?) -> Unit,
    isFollowing: Boolean = false,
    headingDegrees: Float? = null,
    onUserPanGesture: () -> Unit = {},
    attributionLeftPx: Int = 0,
    attributionBottomPx: Int = 0,
    contentDescription: String,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val isDarkTheme = isSystemInDarkTheme()
    val density = context.resources.displayMetrics.density
    // Map listeners are registered once per MapView, so they read these holders instead of
    // captured parameters. Without them, a listener would keep calling the first lambda or seeing
    // the first trails list after recomposition.
    val latestOnSelect = rememberUpdatedState(onSelectTrail)
    val latestOnOfflineFallback = rememberUpdatedState(onOfflineFallback)
    val latestOnCameraIdle = rememberUpdatedState(onCameraIdle)
    val latestOnUserPanGesture = rememberUpdatedState(onUserPanGesture)
    val latestIsFollowing = rememberUpdatedState(isFollowing)
    val latestHeadingDegrees = rememberUpdatedState(headingDegrees)
    val latestArea = rememberUpdatedState(area)
    val latestTrails = rememberUpdatedState(trails)
    val latestSelectedId = rememberUpdatedState(selectedTrailId)
    val latestGpsState = rememberUpdatedState(gpsState)
    val latestCenterOnUserSeq = rememberUpdatedState(centerOnUserSeq)
    val latestInitialCamera = rememberUpdatedState(initialCamera)

    // All per-map state uses the same keys as mapView (area.id and isFullScreen), so switching
    // area or mode resets it together with the fresh MapView.
    val mapRef = remember(area.id, isFullScreen) { mutableStateOf<MapLibreMap?>(null) }
    val activeStyle = remember(area.id, isFullScreen) { mutableStateOf<Style?>(null) }
    // Stays false until the first style load has framed the camera. Camera reports are blocked
    // until then, so the map's unframed starting position is never sent to onCameraIdle.
    val initialCameraFramed = remember(isFullScreen, area.id) { mutableStateOf(false) }
    // Set by either dispose path or by ON_DESTROY. Every asynchronous callback checks it, because
    // getMapAsync, style loads and listeners can fire after teardown.
    val isDestroyed = remember(area.id, isFullScreen) { mutableStateOf(false) }
    // Captures the margins the map reports when it first becomes ready. Full-screen margin
    // adjustments are offset from these values.
    val baseLogoLeftPx = remember(area.id, isFullScreen) { mutableIntStateOf(0) }
    val baseAttrLeftPx = remember(area.id, isFullScreen) { mutableIntStateOf(0) }
    // Seeded with the current sequence so that a request already pending when this map is created
    // is not replayed. For example, if the map is created at seq 3, only a request of 4 or more
    // will frame a trail.
    val handledFocusSeq = remember(area.id, isFullScreen) { mutableIntStateOf(cameraFocusRequest.second) }
    val handledCenterSeq = remember(area.id, isFullScreen) { mutableIntStateOf(centerOnUserSeq) }
    // Holds the zoom of the last idle camera. It is a key of the location-layer effect, so the
    // heading cone is resized once each zoom change settles rather than on every frame.
    val coneZoomBucket = remember(area.id, isFullScreen) { mutableDoubleStateOf(15.0) }
    // Records whether follow mode has already done its first zoom-in, so later fixes only pan the
    // map.
    val wasFollowingLockActive = remember(area.id, isFullScreen) { mutableStateOf(false) }

    val mapView = remember(area.id, isFullScreen) {
        // textureMode(true) renders into a TextureView. onCreate(null) is called here because the
        // lifecycle observer below forwards only start, resume, pause, stop and destroy.
        MapView(context, MapLibreMapOptions.createFromAttributes(context).textureMode(true)).also { view ->
            view.onCreate(null)
            if (!isFullScreen) {
                // Keep the parent from intercepting drag gestures while the embedded map is touched.
                view.setOnTouchListener { v, ev ->
                    when (ev.actionMasked) {
                        MotionEvent.ACTION_DOWN,
                        MotionEvent.ACTION_MOVE -> v.parent?.requestDisallowInterceptTouchEvent(true)
                        MotionEvent.ACTION_UP,
                        MotionEvent.ACTION_CANCEL -> v.parent?.requestDisallowInterceptTouchEvent(false)
                    }
                    // Returning false leaves the event to MapView's own gesture handling.
                    false
                }
            }
        }
    }

    // Forwards host lifecycle events to the MapView. It is keyed on mapView, so a replaced view
    // gets a fresh observer and the old one is removed in onDispose.
    DisposableEffect(lifecycleOwner, mapView) {
        // Reports the current camera once the initial framing has happened.
        fun reportCamera() {
            val map = mapRef.value ?: return
            if (!initialCameraFramed.value) return
            val position = map.cameraPosition
            val target = position.target ?: return
            latestOnCameraIdle.value(TrailMapCamera(target.latitude, target.longitude, position.zoom))
        }
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                Lifecycle.Event.ON_DESTROY -> {
                    // The flag is raised first so listeners ignore anything the teardown triggers.
                    // reportCamera does not check the flag, so it still saves the final position
                    // before onDestroy.
                    isDestroyed.value = true
                    reportCamera()
                    activeStyle.value = null
                    mapView.onDestroy()
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            // The camera is reported before mapRef is cleared, because reportCamera returns early
            // once mapRef is null. The view is then walked through pause, stop and destroy, since
            // disposal can happen while the host is still resumed.
            reportCamera()
            lifecycleOwner.lifecycle.removeObserver(observer)
            isDestroyed.value = true
            activeStyle.value = null
            mapRef.value = null
            mapView.onPause()
            mapView.onStop()
            mapView.onDestroy()
        }
    }

    // Wires map-level listeners once per MapView. If the map fails to load, the fail listener asks
    // the caller to fall back to the offline canvas, unless the canvas has already been torn down.
    DisposableEffect(mapView) {
        // Reports the current camera once the initial framing has happened.
        fun reportCamera(map: MapLibreMap) {
            if (!initialCameraFramed.value) return
            val position = map.cameraPosition
            val target = position.target ?: return
            latestOnCameraIdle.value(TrailMapCamera(target.latitude, target.longitude, position.zoom))
        }
        val failListener = MapView.OnDidFailLoadingMapListener { _ ->
            if (!isDestroyed.value) {
                latestOnOfflineFallback.value()
            }
        }
        mapView.addOnDidFailLoadingMapListener(failListener)
        mapView.getMapAsync { map ->
            if (isDestroyed.value) {
                return@getMapAsync
            }
            // Storing the map here starts the style-loading effect, because mapRef.value is one of
            // its keys.
            mapRef.value = map
            baseLogoLeftPx.intValue = map.uiSettings.logoMarginLeft
            baseAttrLeftPx.intValue = map.uiSettings.attributionMarginLeft

            // With rotation, tilt and fling animations turned off, the camera changes only through
            // pans and zooms that stop when the finger lifts.
            map.uiSettings.setRotateGesturesEnabled(false)
            map.uiSettings.setTiltGesturesEnabled(false)
            map.uiSettings.isRotateVelocityAnimationEnabled = false
            map.uiSettings.isFlingVelocityAnimationEnabled = false

            // Only gesture-started moves made while following count as a user pan, which lets the
            // caller leave follow mode. Camera moves made through animateCamera report a different
            // reason and do not trigger this.
            map.addOnCameraMoveStartedListener { reason ->
                if (reason == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE && latestIsFollowing.value) {
                    latestOnUserPanGesture.value()
                }
            }

            map.addOnCameraIdleListener {
                if (!isDestroyed.value) {
                    // Updating the zoom bucket here re-runs the location-layer effect with the
                    // settled zoom.
                    coneZoomBucket.doubleValue = map.cameraPosition.zoom
                    reportCamera(map)
                }
            }
            map.addOnMapClickListener { point ->
                if (isDestroyed.value) return@addOnMapClickListener false
                // A tap matches features within 16 dp of the touch point on every side; at density
                // 3 that is 48 px. It searches the selected, unselected and hit layers, and the
                // first feature carrying h3_id supplies the trail id.
                val screen = map.projection.toScreenLocation(point)
                val tolerancePx = 16f * density
                val hitArea = RectF(
                    screen.x - tolerancePx,
                    screen.y - tolerancePx,
                    screen.x + tolerancePx,
                    screen.y + tolerancePx,
                )
                val trailId = map.queryRenderedFeatures(
                    hitArea,
                    "mo-trails-selected-core",
                    "mo-trails-unselected-core",
                    "mo-trail-hit",
                )
                    .firstOrNull { it.hasProperty("h3_id") }
                    ?.getStringProperty("h3_id")
                // Returning true consumes the click. A tap that misses every trail returns false
                // without calling onSelect, so the selection is left as it was.
                if (trailId != null) {
                    latestOnSelect.value(trailId)
                    true
                } else {
                    false
                }
            }
        }
        onDispose {
            // The camera is reported only if the map is still held, which means the lifecycle
            // effect has not already cleared mapRef.
            mapRef.value?.let { reportCamera(it) }
            mapView.removeOnDidFailLoadingMapListener(failListener)
            isDestroyed.value = true
            mapRef.value = null
        }
    }

    // Reloads the whole style when the map arrives, when the offline mode toggles or when the
    // system theme changes. Clearing activeStyle first stops the dependent effects from writing
    // into a style that is being replaced.
    LaunchedEffect(mapRef.value, isOfflineCanvas, isDarkTheme) {
        val map = mapRef.value ?: return@LaunchedEffect
        if (isDestroyed.value) return@LaunchedEffect
        activeStyle.value = null
        // The dark canvas is used only when offline and in dark theme. Online, the style URI is
        // fixed, so the attribution always gets the light-canvas tint.
        val useDarkCanvas = isOfflineCanvas && isDarkTheme
        map.uiSettings.setAttributionTintColor(
            android.graphics.Color.parseColor(if (useDarkCanvas) "#E0EFE5" else "#162C23"),
        )
        val builder = if (isOfflineCanvas) {
            Style.Builder().fromJson(buildOfflineMapStyleJson(useDarkCanvas))
        } else {
            Style.Builder().fromUri("https://tiles.openfreemap.org/styles/liberty")
        }
        map.setStyle(builder) { loadedStyle ->
            if (isDestroyed.value) return@setStyle
            // The cone length comes from meters-per-pixel at the fix's latitude. With no active
            // fix, it falls back to 36 meters.
            val gpsAtStyle = latestGpsState.value
            val latAtStyle = (gpsAtStyle as? GpsUiState.Active)?.fix?.lat
            val coneMetersAtLoad = latAtStyle
                ?.let { computeHeadingConeLengthMeters(map.projection.getMetersPerPixelAtLatitude(it), density) }
                ?: 36.0
            // Layers are built from the latest* holders rather than the effect's captured values,
            // because the style callback can run after later recompositions.
            installAreaLayers(
                loadedStyle,
                latestArea.value,
                latestTrails.value,
                latestSelectedId.value,
                latestGpsState.value,
                latestHeadingDegrees.value,
                coneMetersAtLoad,
                useDarkCanvas,
            )
            // Publishing the style here unblocks the trail, location, follow and center-on-user
            // effects.
            activeStyle.value = loadedStyle
            // Framing happens only on the first style load, so later reloads for theme or offline
            // changes keep the current camera. The order of choice is the saved camera, then the
            // user's fix if a center request was made, then the area bounds with 44 dp padding.
            if (!initialCameraFramed.value) {
                val savedCamera = latestInitialCamera.value
                if (savedCamera != null) {
                    map.moveCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            LatLng(savedCamera.lat, savedCamera.lon),
                            savedCamera.zoom,
                        ),
                    )
                } else if (latestCenterOnUserSeq.value > 0 && (latestGpsState.value as? GpsUiState.Active)?.fix != null) {
                    val gps = (latestGpsState.value as GpsUiState.Active).fix
                    // Zoom in closer when no distance from the area is reported (the user is near it).
                    val zoom = if ((latestGpsState.value as? GpsUiState.Active)?.distanceFromAreaMiles != null) 15.0 else 15.5
                    map.moveCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            LatLng(gps.lat, gps.lon),
                            zoom
                        )
                    )
                } else {
                    val bounds = computeBounds(latestArea.value, latestTrails.value, latestSelectedId.value)
                    if (bounds != null) {
                        frameBounds(map, bounds, (44f * density).toInt(), false)
                    }
                }
                // Seeds the zoom bucket so that the first cone matches the framed zoom.
                coneZoomBucket.doubleValue = map.cameraPosition.zoom
                initialCameraFramed.value = true
            }
        }
    }

    // Only in full-screen is the logo pushed right to at least attributionLeftPx, with the
    // attribution shifted by the same amount to keep their spacing. For example, a base logo of
    // 10, a base attribution of 100 and a request of 40 give a logo at 40 and attribution at 130.
    LaunchedEffect(mapRef.value, attributionLeftPx, attributionBottomPx, isFullScreen) {
        val map = mapRef.value ?: return@LaunchedEffect
        if (isDestroyed.value) return@LaunchedEffect
        if (isFullScreen) {
            val logoLeft = maxOf(baseLogoLeftPx.intValue, attributionLeftPx)
            val attrLeft = baseAttrLeftPx.intValue + (logoLeft - baseLogoLeftPx.intValue)
            map.uiSettings.setLogoMargins(logoLeft, 0, 0, attributionBottomPx)
            map.uiSettings.setAttributionMargins(attrLeft, 0, 0, attributionBottomPx)
        }
    }

    // Replaces the trail source's GeoJSON when trails or selection change, or when a new style
    // loads. If the source or a layer is missing, the null-safe calls skip it without error.
    LaunchedEffect(activeStyle.value, trails, selectedTrailId) {
        val loadedStyle = activeStyle.value ?: return@LaunchedEffect
        if (isDestroyed.value) return@LaunchedEffect
        loadedStyle.getSourceAs<GeoJsonSource>("mo-area-trails")
            ?.setGeoJson(buildTrailsFeatureCollectionJson(trails, selectedTrailId))
        // When a trail is selected, dim the unselected trail layers so the selected trail stands out.
        loadedStyle.getLayerAs<LineLayer>("mo-trails-unselected-core")
            ?.setProperties(
                PropertyFactory.lineOpacity(
                    if (selectedTrailId != null) 0.45f else 1.0f,
                ),
            )
        loadedStyle.getLayerAs<LineLayer>("mo-trails-unselected-casing")
            ?.setProperties(
                PropertyFactory.lineOpacity(
                    if (selectedTrailId == null) 1.0f else 0.45f,
                ),
            )
    }

    // Refreshes the user dot and heading cone. Besides GPS and heading changes, it re-runs when
    // the settled zoom changes, because the cone's length in meters depends on the current scale.
    LaunchedEffect(activeStyle.value, gpsState, headingDegrees, coneZoomBucket.doubleValue, isOfflineCanvas, isDarkTheme) {
        val loadedStyle = activeStyle.value ?: return@LaunchedEffect
        if (isDestroyed.value) return@LaunchedEffect
        val useDarkCanvas = isOfflineCanvas && isDarkTheme
        val lat = (gpsState as? GpsUiState.Active)?.fix?.lat
        val coneMeters = lat
            ?.let { fixLat ->
                val vm = mapRef.value?.projection
                computeHeadingConeLengthMeters(
                    vm?.getMetersPerPixelAtLatitude(fixLat) ?: 0.0,
                    density,
                )
            }
            ?: 36.0
        updateUserLocationLayers(loadedStyle, gpsState, headingDegrees, coneMeters, useDarkCanvas)
    }

    // The follow effect is keyed on the fix rather than the whole GpsUiState, so it moves the
    // camera only when the fix itself changes.
    val activeFollowFix = (gpsState as? GpsUiState.Active)?.fix
    LaunchedEffect(isFollowing, activeFollowFix, mapRef.value, activeStyle.value) {
        if (!isFollowing) {
            wasFollowingLockActive.value = false
            return@LaunchedEffect
        }
        val f = activeFollowFix ?: return@LaunchedEffect
        if (isDestroyed.value) return@LaunchedEffect
        if (activeStyle.value == null) return@LaunchedEffect
        val map = mapRef.value ?: return@LaunchedEffect
        // Marks any pending center-on-user request as handled, because follow mode already centers
        // on the fix; this prevents an extra animation from the center effect.
        handledCenterSeq.intValue = latestCenterOnUserSeq.value
        if (!wasFollowingLockActive.value) {
            // The first follow step zooms to 16 unless the map is already at 14.5 or closer: 15.2
            // is kept, while 12 becomes 16. Later fixes only pan, with a shorter 300 ms animation.
            val z = if (map.cameraPosition.zoom >= 14.5) map.cameraPosition.zoom else 16.0
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(f.lat, f.lon), z), 400)
            wasFollowingLockActive.value = true
        } else {
            map.animateCamera(CameraUpdateFactory.newLatLng(LatLng(f.lat, f.lon)), 300)
        }
    }

    // Frames a trail when the caller bumps the sequence. The seq is marked handled before bounds
    // are computed, so a request that yields no bounds is not retried.
    LaunchedEffect(cameraFocusRequest, mapRef.value) {
        val (trailId, seq) = cameraFocusRequest
        if (seq <= handledFocusSeq.intValue || isDestroyed.value) return@LaunchedEffect
        val map = mapRef.value ?: return@LaunchedEffect
        handledFocusSeq.intValue = seq
        val bounds = computeBounds(area, trails, trailId) ?: return@LaunchedEffect
        frameBounds(map, bounds, (density * 44f).toInt(), true)
    }

    LaunchedEffect(centerOnUserSeq, mapRef.value, activeStyle.value) {
        // Acts only on a new, higher sequence, and only while a style is loaded and GPS is active.
        // Without an active GPS state it returns before marking the sequence handled.
        if (centerOnUserSeq <= handledCenterSeq.intValue || isDestroyed.value) return@LaunchedEffect
        if (activeStyle.value == null) return@LaunchedEffect
        val map = mapRef.value ?: return@LaunchedEffect
        val active = latestGpsState.value as? GpsUiState.Active ?: return@LaunchedEffect
        handledCenterSeq.intValue = centerOnUserSeq
        val nearArea = active.distanceFromAreaMiles == null
        // Near the area (no distance reported), the current zoom is kept if it lies between 15 and
        // 17, otherwise 15.5 is used; away from the area the zoom is always 15. For example, near
        // the area 16.2 stays 16.2 and 13 becomes 15.5.
        val targetZoom = when {
            nearArea -> {
                if (map.cameraPosition.zoom in 15.0..17.0) map.cameraPosition.zoom else 15.5
            }
            else -> {
                15.0
            }
        }
        map.animateCamera(
            CameraUpdateFactory.newLatLngZoom(LatLng(active.fix.lat, active.fix.lon), targetZoom),
            400,
        )
    }

    // The factory returns the remembered view, so recomposition reuses it. The update block only
    // refreshes the accessibility description.
    AndroidView(
        factory = { mapView },
        modifier = modifier,
        update = { view ->
            view.contentDescription = contentDescription
        },
    )
}
