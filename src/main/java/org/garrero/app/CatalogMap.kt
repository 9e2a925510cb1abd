/*
 * The catalog's map view: a MapLibre MapView inside Compose that shows one pin per listed area
 * with coordinates, the selected pin drawn larger on top, and the distance ring around the user
 * while a radius is set. The style loads once the map is ready (the online basemap, or the plain
 * offline canvas without a network); the sources are refreshed whenever the areas, the selection
 * or the fix change, and the camera frames the pins, and the user, whenever the listed areas
 * change. A tap on a pin reports that area's id. The view follows the host lifecycle and is
 * destroyed when it leaves the composition.
 */
package org.garrero.app

import android.graphics.Color
import android.graphics.RectF
import android.view.MotionEvent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource

private const val PINS_SOURCE = "catalog-pins"
private const val RADIUS_SOURCE = "catalog-radius"
private const val PINS_LAYER = "catalog-pins"

@Composable
internal fun CatalogMap(
    items: List<AreaListCardModel>,
    selectedAreaId: String?,
    onSelectArea: (String) -> Unit,
    userFix: UserFix?,
    radiusMiles: Int?,
    isNetworkOnline: Boolean,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val isDark = isSystemInDarkTheme()
    val density = context.resources.displayMetrics.density
    // The click listener is registered once, so it reads the latest callback through this holder.
    val latestOnSelect = rememberUpdatedState(onSelectArea)
    var mapRef by remember { mutableStateOf<MapLibreMap?>(null) }
    var loadedStyle by remember { mutableStateOf<Style?>(null) }
    val mapView = remember {
        MapView(context).also { view ->
            view.onCreate(null)
            // Keeps the list from taking the map's drags as scrolls.
            view.setOnTouchListener { v, ev ->
                when (ev.actionMasked) {
                    MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> v.parent?.requestDisallowInterceptTouchEvent(true)
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.parent?.requestDisallowInterceptTouchEvent(false)
                }
                false
            }
        }
    }

    DisposableEffect(lifecycleOwner, mapView) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        mapView.getMapAsync { map ->
            // A tap matches pins within 16 dp of the touch point; a miss keeps the selection.
            map.addOnMapClickListener { point ->
                val screen = map.projection.toScreenLocation(point)
                val tolerancePx = 16f * density
                val areaId = map.queryRenderedFeatures(
                    RectF(screen.x - tolerancePx, screen.y - tolerancePx, screen.x + tolerancePx, screen.y + tolerancePx),
                    PINS_LAYER,
                ).firstOrNull()?.getStringProperty("id")
                if (areaId != null) latestOnSelect.value(areaId)
                areaId != null
            }
            mapRef = map
        }
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            loadedStyle = null
            mapRef = null
            mapView.onPause()
            mapView.onStop()
            mapView.onDestroy()
        }
    }

    LaunchedEffect(mapRef, isNetworkOnline, isDark) {
        val map = mapRef ?: return@LaunchedEffect
        loadedStyle = null
        val builder = if (isNetworkOnline) {
            Style.Builder().fromUri(OPEN_FREE_MAP_LIBERTY_STYLE)
        } else {
            Style.Builder().fromJson(buildOfflineMapStyleJson(isDark))
        }
        map.setStyle(builder) { style ->
            // Filled by the data effect below once the style is published.
            style.addSource(GeoJsonSource(RADIUS_SOURCE, buildProximityRadiusGeoJson(null, null)))
            style.addSource(GeoJsonSource(PINS_SOURCE, buildCatalogPinsGeoJson(emptyList(), null)))
            style.addLayer(
                LineLayer("catalog-radius-line", RADIUS_SOURCE).withProperties(
                    PropertyFactory.lineColor(Color.parseColor("#0B57A4")),
                    PropertyFactory.lineWidth(1.5f),
                    PropertyFactory.lineOpacity(0.6f),
                ),
            )
            style.addLayer(
                CircleLayer(PINS_LAYER, PINS_SOURCE).withProperties(
                    PropertyFactory.circleRadius(6f),
                    PropertyFactory.circleColor(Color.parseColor("#235343")),
                    PropertyFactory.circleStrokeWidth(2f),
                    PropertyFactory.circleStrokeColor(Color.WHITE),
                ),
            )
            style.addLayer(
                CircleLayer("catalog-pin-selected", PINS_SOURCE).withFilter(
                    Expression.eq(Expression.get("selected"), Expression.literal(true)),
                ).withProperties(
                    PropertyFactory.circleRadius(9f),
                    PropertyFactory.circleColor(Color.parseColor("#FFCA3A")),
                    PropertyFactory.circleStrokeWidth(2.5f),
                    PropertyFactory.circleStrokeColor(Color.parseColor("#162C23")),
                ),
            )
            loadedStyle = style
        }
    }

    LaunchedEffect(loadedStyle, items, selectedAreaId, userFix, radiusMiles) {
        val style = loadedStyle ?: return@LaunchedEffect
        style.getSourceAs<GeoJsonSource>(PINS_SOURCE)?.setGeoJson(buildCatalogPinsGeoJson(items, selectedAreaId))
        style.getSourceAs<GeoJsonSource>(RADIUS_SOURCE)?.setGeoJson(buildProximityRadiusGeoJson(userFix, radiusMiles))
    }

    // Keyed on the ids rather than the cards, so a change of selection or saved state alone
    // leaves the camera where the user moved it.
    val areaIds = items.map { it.id }
    LaunchedEffect(loadedStyle, areaIds, userFix) {
        val map = mapRef ?: return@LaunchedEffect
        if (loadedStyle == null) return@LaunchedEffect
        val bounds = computeCatalogMapBounds(items, userFix) ?: return@LaunchedEffect
        frameBounds(map, bounds, (48 * density).toInt(), animate = false)
    }

    AndroidView(factory = { mapView }, modifier = modifier)
}
