/*
 * Adapts MapLibre's map-ready callback to the top-level areaTrailMapReady function by holding
 * everything that function needs until the map is ready. The constructor captures TrailMapCanvas's
 * shared Compose state holders, in that function's order: the map reference, the two default
 * margins, the teardown flag, the cone zoom, the follow flag and the framing flag, along with the
 * callbacks, which are wrapped in State. When MapLibre calls onMapReady, all of these and the
 * ready map are passed on in one call. Because the callbacks are passed as State rather than plain
 * lambdas, the receiving function reads whichever lambda is current at the moment it uses it.
 */
package org.garrero.app

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.OnMapReadyCallback

internal class AreaTrailMapReadyCallback(
    private val mapRef: MutableState<MapLibreMap?>,
    private val baseLogoLeftPx: MutableIntState,
    private val baseAttrLeftPx: MutableIntState,
    private val latestOnCameraIdle: State<(TrailMapCamera) -> Unit>,
    private val latestOnSelect: State<(String) -> Unit>,
    private val isDestroyed: MutableState<Boolean>,
    private val onUserPanGesture: State<() -> Unit>,
    private val coneZoomBucket: MutableDoubleState,
    private val density: Float,
    private val isFollowing: State<Boolean>,
    private val initialCameraFramed: MutableState<Boolean>,
) : OnMapReadyCallback {
    override fun onMapReady(map: MapLibreMap) = areaTrailMapReady(
        mapRef,
        baseLogoLeftPx,
        baseAttrLeftPx,
        latestOnCameraIdle,
        latestOnSelect,
        isDestroyed,
        onUserPanGesture,
        coneZoomBucket,
        density,
        isFollowing,
        initialCameraFramed,
        map,
    )
}
