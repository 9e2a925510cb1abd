package org.garrero.app

/** A map camera position: centre latitude, longitude and zoom. */
data class TrailMapCamera(val lat: Double, val lon: Double, val zoom: Double)
