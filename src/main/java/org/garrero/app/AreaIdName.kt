/*
 * Pairs an area id and name with optional counties JSON and coordinates.
 */
package org.garrero.app

data class AreaIdName(
    val id: String,
    val name: String,
    val countiesJson: String?,
    val locationLat: Double? = null,
    val locationLon: Double? = null
)
