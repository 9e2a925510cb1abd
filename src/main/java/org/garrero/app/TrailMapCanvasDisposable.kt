/*
 * Tears down a MapLibre MapView when its disposable effect ends. The lifecycle observer is always
 * removed first. The rest runs only once, guarded by the shared isDestroyed flag: it reports the
 * last camera, clears the shared map and style holders, then takes the view through pause, stop
 * and destroy.
 */
package org.garrero.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style

internal class TrailMapCanvasDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val mapView: MapView,
    private val isDestroyed: MutableState<Boolean>,
    private val mapRef: MutableState<MapLibreMap?>,
    private val initialCameraFramed: MutableState<Boolean>,
    private val latestOnCameraIdle: State<(TrailMapCamera) -> Unit>,
    private val activeStyle: MutableState<Style?>,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // If teardown has already run, only the observer is removed, so the camera is not reported
        // twice and the view is not destroyed again.
        if (isDestroyed.value) return
        val map = mapRef.value
        val position = map?.cameraPosition
        val target = position?.target
        // The camera is reported only after initial framing, so a position read before framing is
        // never sent out. A non-null target implies a non-null position, so the zoom can be
        // read from it.
        if (initialCameraFramed.value && target != null) {
            latestOnCameraIdle.value(
                TrailMapCamera(
                    lat = target.latitude,
                    lon = target.longitude,
                    zoom = position.zoom,
                ),
            )
        }
        // The flag and holders are cleared before the MapView calls, so the destroyed map is no
        // longer reachable through shared state.
        isDestroyed.value = true
        mapRef.value = null
        activeStyle.value = null
        mapView.onPause()
        mapView.onStop()
        mapView.onDestroy()
    }
}
