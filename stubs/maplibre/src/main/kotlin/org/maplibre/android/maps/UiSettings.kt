/*
 * Stands in for MapLibre's android-sdk class UiSettings (a plain stand-in so the app's code runs on
 * the JVM; no rendering): it keeps the gesture flags, the logo and attribution margins and the
 * attribution tint the app sets. The rotate and tilt flags are set both as properties and through
 * setX calls, so their property setters carry other JVM names.
 */
package org.maplibre.android.maps

class UiSettings internal constructor() {
    var isRotateGesturesEnabled: Boolean = true
        @JvmName("rotateGesturesEnabled") set
    var isTiltGesturesEnabled: Boolean = true
        @JvmName("tiltGesturesEnabled") set
    var isRotateVelocityAnimationEnabled: Boolean = true
    var isFlingVelocityAnimationEnabled: Boolean = true
    var isCompassEnabled: Boolean = true
    var logoMarginLeft: Int = 0
        private set
    var attributionMarginLeft: Int = 0
        private set
    var attributionTintColor: Int = 0
        private set

    fun setRotateGesturesEnabled(enabled: Boolean) {
        isRotateGesturesEnabled = enabled
    }

    fun setTiltGesturesEnabled(enabled: Boolean) {
        isTiltGesturesEnabled = enabled
    }

    fun setAttributionTintColor(tintColor: Int) {
        attributionTintColor = tintColor
    }

    fun setLogoMargins(left: Int, top: Int, right: Int, bottom: Int) {
        logoMarginLeft = left
    }

    fun setAttributionMargins(left: Int, top: Int, right: Int, bottom: Int) {
        attributionMarginLeft = left
    }
}
