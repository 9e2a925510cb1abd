package org.garrero.app

/**
 * Position fix of the user. [isApproximateOnly] is true when only an approximate position is known.
 */
data class UserFix(
    val lon: Double,
    val lat: Double,
    val accuracyMeters: Float,
    val isApproximateOnly: Boolean,
    /** Movement bearing in degrees, or null when unknown. */
    val movementBearingDegrees: Float? = null,
)
