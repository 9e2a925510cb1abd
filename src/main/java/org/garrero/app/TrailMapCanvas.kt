/*
 * Shows an area's trails on an embedded MapLibre MapView inside Compose and keeps the map in step
 * with trail selection, GPS position, heading and camera requests. One MapView is created for each
 * area and full-screen mode and is tied to the host lifecycle. When getMapAsync delivers the map,
 * it is stored in mapRef, which starts a style load; the loaded style is published in activeStyle,
 * and that gates the effects that push trail GeoJSON, selection dimming and user-location layers.
 * Camera requests arrive as rising sequence numbers that are compared against handled counters, so
 * each request runs only once. All callbacks share isDestroyed, so late asynchronous callbacks do
 * nothing after teardown. The map-ready step (areaTrailMapReady), the canvas's restart for
 * TrailMapCanvasRestart, and the layers it draws follow.
 */
package org.garrero.app

import android.graphics.Color
import android.graphics.RectF
import android.view.MotionEvent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import kotlin.math.abs
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillLayer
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
    onSelectTrail: (String) -> Unit,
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
        // Set once ON_DESTROY has destroyed the view, so onDispose does not walk it through again.
        var viewDestroyed = false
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
                    viewDestroyed = true
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            // The camera is reported before mapRef is cleared, because reportCamera returns early
            // once mapRef is null. Unless the host's ON_DESTROY already tore it down, the view is
            // then walked through pause, stop and destroy, since disposal can happen while the
            // host is still resumed.
            reportCamera()
            lifecycleOwner.lifecycle.removeObserver(observer)
            isDestroyed.value = true
            activeStyle.value = null
            mapRef.value = null
            if (!viewDestroyed) {
                mapView.onPause()
                mapView.onStop()
                mapView.onDestroy()
            }
        }
    }

    // Wires map-level listeners once per MapView. If the map fails to load, the fail listener asks
    // the caller to fall back to the offline canvas, unless the canvas has already been torn down.
    DisposableEffect(mapView) {
        val failListener = MapView.OnDidFailLoadingMapListener { _ ->
            if (!isDestroyed.value) {
                latestOnOfflineFallback.value()
            }
        }
        mapView.addOnDidFailLoadingMapListener(failListener)
        mapView.getMapAsync(
            AreaTrailMapReadyCallback(
                mapRef,
                baseLogoLeftPx,
                baseAttrLeftPx,
                latestOnCameraIdle,
                latestOnSelect,
                isDestroyed,
                latestOnUserPanGesture,
                coneZoomBucket,
                density,
                latestIsFollowing,
                initialCameraFramed,
            ),
        )
        onDispose {
            // The camera is reported only if the map is still held, which means the lifecycle
            // effect has not already cleared mapRef.
            mapRef.value?.let { reportCamera(it, initialCameraFramed, latestOnCameraIdle) }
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
            Style.Builder().fromUri(OPEN_FREE_MAP_LIBERTY_STYLE)
        }
        map.setStyle(builder) { loadedStyle ->
            if (isDestroyed.value) return@setStyle
            // The cone length comes from meters-per-pixel at the fix's latitude. With no active
            // fix, it falls back to 36 meters.
            val gpsAtStyle = latestGpsState.value
            val latAtStyle = (gpsAtStyle as? GpsUiState.Active)?.fix?.lat
            val coneMetersAtLoad = latAtStyle
                ?.let { computeHeadingConeLengthMeters(map.projection.getMetersPerPixelAtLatitude(it), density) }
                ?: HEADING_CONE_DEFAULT_METERS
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
        loadedStyle.getSourceAs<GeoJsonSource>(SOURCE_TRAILS)
            ?.setGeoJson(buildTrailsFeatureCollectionJson(trails, selectedTrailId))
        // When a trail is selected, dim the unselected trail layers so the selected trail stands out.
        loadedStyle.getLayerAs<LineLayer>(LAYER_TRAILS_UNSELECTED_CORE)
            ?.setProperties(
                PropertyFactory.lineOpacity(
                    if (selectedTrailId != null) 0.45f else 1.0f,
                ),
            )
        loadedStyle.getLayerAs<LineLayer>(LAYER_TRAILS_UNSELECTED_CASING)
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
                val projection = mapRef.value?.projection
                computeHeadingConeLengthMeters(
                    projection?.getMetersPerPixelAtLatitude(fixLat) ?: 0.0,
                    density,
                )
            }
            ?: HEADING_CONE_DEFAULT_METERS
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

/**
 * The restart of [TrailMapCanvas] that TrailMapCanvasRestart holds: it runs the canvas again in
 * the given composer with the captured arguments. The changed and defaults masks are not needed,
 * since every argument is passed.
 */
@Suppress("UNUSED_PARAMETER")
internal fun restartTrailMapCanvas(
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
    onSelectTrail: (String) -> Unit,
    isFollowing: Boolean,
    headingDegrees: Float?,
    onUserPanGesture: () -> Unit,
    attributionLeftPx: Int,
    attributionBottomPx: Int,
    contentDescription: String,
    modifier: Modifier,
    changed: Int,
    changed1: Int,
    defaults: Int,
    composer: Composer,
    changedFlags: Int,
): Any = restartComposable(composer, changedFlags) {
    TrailMapCanvas(
        area, trails, selectedTrailId, cameraFocusRequest, gpsState, centerOnUserSeq, isOfflineCanvas,
        onOfflineFallback, isFullScreen, initialCamera, onCameraIdle, onSelectTrail, isFollowing,
        headingDegrees, onUserPanGesture, attributionLeftPx, attributionBottomPx, contentDescription,
        modifier,
    )
}

/**
 * What AreaTrailMapReadyCallback runs once getMapAsync delivers the map: it stores the map, takes
 * the default logo and attribution margins, turns off rotation, tilt and fling, and wires the
 * pan, idle and tap listeners, which read the canvas's holders so they see its latest values.
 */
internal fun areaTrailMapReady(
    mapRef: MutableState<MapLibreMap?>,
    baseLogoLeftPx: MutableIntState,
    baseAttrLeftPx: MutableIntState,
    latestOnCameraIdle: State<(TrailMapCamera) -> Unit>,
    latestOnSelect: State<(String) -> Unit>,
    isDestroyed: MutableState<Boolean>,
    latestOnUserPanGesture: State<() -> Unit>,
    coneZoomBucket: MutableDoubleState,
    density: Float,
    latestIsFollowing: State<Boolean>,
    initialCameraFramed: MutableState<Boolean>,
    map: MapLibreMap,
) {
    if (isDestroyed.value) {
        return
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
            reportCamera(map, initialCameraFramed, latestOnCameraIdle)
        }
    }
    map.addOnMapClickListener { point ->
        if (isDestroyed.value) return@addOnMapClickListener false
        // A tap matches features within 16 dp of the touch point on every side; at density
        // 3 that is 48 px. It searches the selected, unselected and hit layers, and the
        // first feature carrying trailId supplies the trail id.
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
            LAYER_TRAILS_SELECTED_CORE,
            LAYER_TRAILS_UNSELECTED_CORE,
            "mo-trail-hit",
        )
            .firstOrNull { it.hasProperty("trailId") }
            ?.getStringProperty("trailId")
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

// Reports the current camera once the initial framing has happened.
private fun reportCamera(
    map: MapLibreMap,
    initialCameraFramed: State<Boolean>,
    latestOnCameraIdle: State<(TrailMapCamera) -> Unit>,
) {
    if (!initialCameraFramed.value) return
    val position = map.cameraPosition
    val target = position.target ?: return
    latestOnCameraIdle.value(TrailMapCamera(target.latitude, target.longitude, position.zoom))
}

/*
 * Draws an outdoor area and its trails on a MapLibre style and keeps a GPS marker on that map
 * current. installAreaLayers runs once per style: it adds GeoJSON sources for the boundary, the
 * area location point, the trails and the user's position, then stacks the layers that draw them.
 * It ends by calling updateUserLocationLayers, which can be called again on its own to refresh the
 * user sources and restyle their layers as the fix, the heading or the palette changes.
 * frameBounds moves the camera onto a bounding box.
 */
/**
 * Must run on a style that does not yet hold these source or layer ids. Layers are drawn in the
 * order they are added, so the boundary ends up lowest, the trails sit above it, and the user
 * marker is on top.
 */
private fun installAreaLayers(
    style: Style,
    area: AreaSummary,
    trails: List<PreparedTrail>,
    selectedTrailId: String?,
    gpsState: GpsUiState,
    headingDegrees: Float?,
    headingConeLengthMeters: Double,
    useDarkCanvasPalette: Boolean,
) {
    // Each colour is chosen once from the palette flag. The selected trail core keeps one colour
    // in both palettes.
    val boundaryFillHex = if (useDarkCanvasPalette) "#ADE0C4" else "#235343"
    val boundaryStrokeHex = if (useDarkCanvasPalette) "#8CC7A7" else "#1E4D3E"
    val locationFillHex = if (useDarkCanvasPalette) "#14231B" else "#FFFFFF"
    val locationStrokeHex = if (useDarkCanvasPalette) "#ADE0C4" else "#235343"
    val unselectedTrailCoreHex = if (useDarkCanvasPalette) "#D99B66" else "#8C4A1C"
    val unselectedTrailCasingHex = if (useDarkCanvasPalette) "#14231B" else "#FFFFFF"
    val selectedTrailCoreHex = "#FFCA3A"
    val selectedTrailCasingHex = if (useDarkCanvasPalette) "#111C16" else "#162C23"

    style.addSource(GeoJsonSource(SOURCE_BOUNDARY, buildBoundaryFeatureCollectionJson(area)))
    style.addSource(GeoJsonSource(SOURCE_BOUNDARY_OUTLINE, buildBoundaryOutlineFeatureCollectionJson(area)))
    style.addSource(GeoJsonSource(SOURCE_LOCATION, buildLocationFeatureCollectionJson(area)))
    style.addSource(GeoJsonSource(SOURCE_TRAILS, buildTrailsFeatureCollectionJson(trails, selectedTrailId)))
    // Only an Active GPS state carries a fix. Every other state passes null to the builders.
    val initialFix = (gpsState as? GpsUiState.Active)?.fix
    style.addSource(GeoJsonSource(SOURCE_USER_ACCURACY, buildAccuracyCircleFeatureCollectionJson(initialFix)))
    style.addSource(
        GeoJsonSource(
            SOURCE_USER_HEADING,
            buildHeadingConeFeatureCollectionJson(initialFix, headingDegrees, headingConeLengthMeters),
        ),
    )
    style.addSource(GeoJsonSource(SOURCE_USER_LOCATION, buildUserPointFeatureCollectionJson(initialFix)))

    style.addLayer(
        FillLayer(LAYER_BOUNDARY_FILL, SOURCE_BOUNDARY).withProperties(
            PropertyFactory.fillColor(Color.parseColor(boundaryFillHex)),
            PropertyFactory.fillOpacity(0.12f),
        ),
    )
    style.addLayer(
        LineLayer(LAYER_BOUNDARY_LINE, SOURCE_BOUNDARY_OUTLINE).withProperties(
            PropertyFactory.lineColor(Color.parseColor(boundaryStrokeHex)),
            PropertyFactory.lineWidth(1.5f),
            PropertyFactory.lineOpacity(0.65f),
        ),
    )
    style.addLayer(
        CircleLayer(LAYER_LOCATION_DOT, SOURCE_LOCATION).withProperties(
            PropertyFactory.circleRadius(5f),
            PropertyFactory.circleColor(Color.parseColor(locationFillHex)),
            PropertyFactory.circleStrokeWidth(2f),
            PropertyFactory.circleStrokeColor(Color.parseColor(locationStrokeHex)),
        ),
    )

    // When any trail is selected, the other trails are dimmed to 0.45 so the selection stands out.
    // With no selection they stay fully opaque.
    val unselectedTrailOpacity = if (selectedTrailId != null) 0.45f else 1.0f
    // The filters read each trail feature's "selected" property. Using neq true also puts features
    // whose value is false or absent into the unselected pair, so every trail is drawn exactly
    // once.
    style.addLayer(
        LineLayer(LAYER_TRAILS_UNSELECTED_CASING, SOURCE_TRAILS).withFilter(
            Expression.neq(Expression.get("selected"), Expression.literal(true)),
        ).withProperties(
            PropertyFactory.lineColor(Color.parseColor(unselectedTrailCasingHex)),
            PropertyFactory.lineWidth(5.5f),
            PropertyFactory.lineCap(org.maplibre.android.style.layers.Property.LINE_CAP_ROUND),
            PropertyFactory.lineJoin(org.maplibre.android.style.layers.Property.LINE_JOIN_ROUND),
            PropertyFactory.lineOpacity(unselectedTrailOpacity),
        ),
    )
    style.addLayer(
        LineLayer(LAYER_TRAILS_UNSELECTED_CORE, SOURCE_TRAILS).withFilter(
            Expression.neq(Expression.get("selected"), Expression.literal(true)),
        ).withProperties(
            PropertyFactory.lineColor(Color.parseColor(unselectedTrailCoreHex)),
            PropertyFactory.lineWidth(3.0f),
            PropertyFactory.lineCap(org.maplibre.android.style.layers.Property.LINE_CAP_ROUND),
            PropertyFactory.lineJoin(org.maplibre.android.style.layers.Property.LINE_JOIN_ROUND),
            PropertyFactory.lineOpacity(unselectedTrailOpacity),
        ),
    )
    // Each trail is drawn as a wide casing with a narrower core on top, which leaves an outline on
    // each side. For the selected trail, 9 wide minus 4.5 core leaves 2.25 on each side. The
    // selected pair is added after the unselected pair, so it draws over them where trails
    // overlap.
    style.addLayer(
        LineLayer(LAYER_TRAILS_SELECTED_CASING, SOURCE_TRAILS).withFilter(
            Expression.eq(Expression.get("selected"), Expression.literal(true)),
        ).withProperties(
            PropertyFactory.lineColor(Color.parseColor(selectedTrailCasingHex)),
            PropertyFactory.lineWidth(9f),
            PropertyFactory.lineCap(org.maplibre.android.style.layers.Property.LINE_CAP_ROUND),
            PropertyFactory.lineJoin(org.maplibre.android.style.layers.Property.LINE_JOIN_ROUND),
        ),
    )
    style.addLayer(
        LineLayer(LAYER_TRAILS_SELECTED_CORE, SOURCE_TRAILS).withFilter(
            Expression.eq(Expression.get("selected"), Expression.literal(true)),
        ).withProperties(
            PropertyFactory.lineColor(Color.parseColor(selectedTrailCoreHex)),
            PropertyFactory.lineWidth(4.5f),
            PropertyFactory.lineCap(org.maplibre.android.style.layers.Property.LINE_CAP_ROUND),
            PropertyFactory.lineJoin(org.maplibre.android.style.layers.Property.LINE_JOIN_ROUND),
        ),
    )

    // User-location layers are styled afterwards by updateUserLocationLayers.
    style.addLayer(FillLayer(LAYER_USER_ACCURACY_FILL, SOURCE_USER_ACCURACY))
    // Source ids are shared: the accuracy fill and its outline both read mo-user-accuracy, and the
    // heading fill and its outline both read mo-user-heading.
    style.addLayer(LineLayer(LAYER_USER_ACCURACY_LINE, SOURCE_USER_ACCURACY))
    style.addLayer(FillLayer(LAYER_USER_HEADING_FILL, SOURCE_USER_HEADING))
    style.addLayer(LineLayer(LAYER_USER_HEADING_LINE, SOURCE_USER_HEADING))
    style.addLayer(CircleLayer(LAYER_USER_DOT, SOURCE_USER_LOCATION))

    // The user sources get the same data again here. That keeps the first render and every later
    // refresh on one styling path.
    updateUserLocationLayers(
        style = style,
        gpsState = gpsState,
        headingDegrees = headingDegrees,
        headingConeLengthMeters = headingConeLengthMeters,
        useDarkCanvasPalette = useDarkCanvasPalette,
    )
}

/**
 * Every lookup uses a safe call, so on a style where installAreaLayers has not run, this returns
 * without any effect and without an error.
 */
private fun updateUserLocationLayers(
    style: Style,
    gpsState: GpsUiState,
    headingDegrees: Float?,
    headingConeLengthMeters: Double,
    useDarkCanvasPalette: Boolean,
) {
    val fix = (gpsState as? GpsUiState.Active)?.fix
    style.getSourceAs<GeoJsonSource>(SOURCE_USER_ACCURACY)?.setGeoJson(buildAccuracyCircleFeatureCollectionJson(fix))
    style.getSourceAs<GeoJsonSource>(SOURCE_USER_HEADING)?.setGeoJson(
        buildHeadingConeFeatureCollectionJson(fix, headingDegrees, headingConeLengthMeters),
    )
    style.getSourceAs<GeoJsonSource>(SOURCE_USER_LOCATION)?.setGeoJson(buildUserPointFeatureCollectionJson(fix))

    // The approximate and weak-signal flags are false unless the state is Active, so inactive
    // states get the normal styling.
    val active = gpsState as? GpsUiState.Active
    val isApproximate = fix?.isApproximateOnly == true
    val isWeakSignal = active?.isWeakSignal == true

    val haloFillHex = if (useDarkCanvasPalette) "#58B8FF" else "#1565C0"
    val haloFillOpacity = if (useDarkCanvasPalette) {
        // A weak or approximate fix thickens the halo outline and raises its opacity. For example,
        // on the light palette the stroke goes from width 1.5 at 0.50 opacity to width 2 at 0.65.
        if (isWeakSignal || isApproximate) 0.18f else 0.20f
    } else {
        if (isWeakSignal || isApproximate) 0.14f else 0.15f
    }
    val haloStrokeHex = if (useDarkCanvasPalette) "#58B8FF" else "#0B57A4"
    val haloStrokeWidth = if (isWeakSignal || isApproximate) 2f else 1.5f
    val haloStrokeOpacity = if (useDarkCanvasPalette) {
        if (isWeakSignal || isApproximate) 0.75f else 0.60f
    } else {
        if (isWeakSignal || isApproximate) 0.65f else 0.50f
    }

    val coneFillHex = if (useDarkCanvasPalette) "#58B8FF" else "#0B57A4"
    val coneFillOpacity = if (useDarkCanvasPalette) 0.30f else 0.28f
    val coneStrokeHex = if (useDarkCanvasPalette) "#8AD0FF" else "#0B57A4"
    val coneStrokeOpacity = if (useDarkCanvasPalette) 0.65f else 0.55f

    // An approximate-only fix fades the dot and gives it a stroke in the palette's own colour
    // instead of white. On the dark palette the dot opacity drops from 1.0 to 0.25. Weak signal
    // alone does not change the dot.
    val dotFillHex = when {
        isApproximate -> if (useDarkCanvasPalette) "#58B8FF" else "#1565C0"
        useDarkCanvasPalette -> "#58B8FF"
        else -> "#0B57A4"
    }
    val dotOpacity = when {
        isApproximate -> if (useDarkCanvasPalette) 0.25f else 0.28f
        else -> 1.0f
    }
    val dotStrokeHex = when {
        isApproximate -> if (useDarkCanvasPalette) "#58B8FF" else "#0B57A4"
        else -> "#FFFFFF"
    }

    style.getLayerAs<FillLayer>(LAYER_USER_ACCURACY_FILL)?.setProperties(
        PropertyFactory.fillColor(Color.parseColor(haloFillHex)),
        PropertyFactory.fillOpacity(haloFillOpacity),
    )
    style.getLayerAs<LineLayer>(LAYER_USER_ACCURACY_LINE)?.setProperties(
        PropertyFactory.lineColor(Color.parseColor(haloStrokeHex)),
        PropertyFactory.lineWidth(haloStrokeWidth),
        PropertyFactory.lineOpacity(haloStrokeOpacity),
    )
    style.getLayerAs<FillLayer>(LAYER_USER_HEADING_FILL)?.setProperties(
        PropertyFactory.fillColor(Color.parseColor(coneFillHex)),
        PropertyFactory.fillOpacity(coneFillOpacity),
    )
    style.getLayerAs<LineLayer>(LAYER_USER_HEADING_LINE)?.setProperties(
        PropertyFactory.lineColor(Color.parseColor(coneStrokeHex)),
        PropertyFactory.lineWidth(1.5f),
        PropertyFactory.lineOpacity(coneStrokeOpacity),
        PropertyFactory.lineCap(org.maplibre.android.style.layers.Property.LINE_CAP_ROUND),
        PropertyFactory.lineJoin(org.maplibre.android.style.layers.Property.LINE_JOIN_ROUND),
    )
    // The dot's size and stroke width stay the same in every state. Only its colours and opacity
    // change.
    style.getLayerAs<CircleLayer>(LAYER_USER_DOT)?.setProperties(
        PropertyFactory.circleRadius(7f),
        PropertyFactory.circleColor(Color.parseColor(dotFillHex)),
        PropertyFactory.circleOpacity(dotOpacity),
        PropertyFactory.circleStrokeWidth(2.5f),
        PropertyFactory.circleStrokeColor(Color.parseColor(dotStrokeHex)),
        PropertyFactory.circleStrokeOpacity(1f),
    )
}

/**
 * Any padding goes only to the bounds fit. The single-point case ignores it.
 */
fun frameBounds(
    map: MapLibreMap,
    bounds: GeoBounds,
    paddingPx: Int,
    animate: Boolean,
) {
    // abs keeps the spans positive even when the min and max values are swapped. For example,
    // minLat 38.000004 and maxLat 38.0 give a span of 0.000004, which is below 1e-5, so if the
    // longitude span is also under 1e-5 the camera centers there at zoom 14.
    val latSpan = abs(bounds.maxLat - bounds.minLat)
    val lonSpan = abs(bounds.maxLon - bounds.minLon)
    // Degenerate bounds cannot be fitted, so center on them at a fixed zoom instead.
    val update =
        if (bounds.isSinglePoint || (latSpan < 1e-5 && lonSpan < 1e-5)) {
            val center = LatLng(
                (bounds.minLat + bounds.maxLat) / 2.0,
                (bounds.minLon + bounds.maxLon) / 2.0,
            )
            CameraUpdateFactory.newLatLngZoom(center, 14.0)
        } else {
            // The box spans the two opposite corners of the bounds.
            val latLngBounds = LatLngBounds.Builder()
                .include(LatLng(bounds.minLat, bounds.minLon))
                .include(LatLng(bounds.maxLat, bounds.maxLon))
                .build()
            CameraUpdateFactory.newLatLngBounds(latLngBounds, paddingPx)
        }
    // Animated moves take 400 ms. Otherwise the camera jumps straight to the target.
    if (animate) {
        map.animateCamera(update, 400)
    } else {
        map.moveCamera(update)
    }
}
