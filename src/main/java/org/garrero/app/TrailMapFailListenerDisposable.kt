/*
 * Detaches the map-load failure listener from its MapView when the effect ends, so the listener
 * receives no failures after disposal.
 */
package org.garrero.app

import androidx.compose.runtime.DisposableEffectResult

import org.maplibre.android.maps.MapView

internal class TrailMapFailListenerDisposable(
    private val mapView: MapView,
    private val failListener: MapView.OnDidFailLoadingMapListener,
) : DisposableEffectResult {
    override fun dispose() {
        mapView.removeOnDidFailLoadingMapListener(failListener)
    }
}
