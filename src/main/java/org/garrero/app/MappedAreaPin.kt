package org.garrero.app

/**
 * One area-map pin with its position and whether the area is saved.
 */
data class MappedAreaPin(
    val id: String,
    val name: String,
    val lat: Double,
    val lon: Double,
    val isSaved: Boolean,
)
