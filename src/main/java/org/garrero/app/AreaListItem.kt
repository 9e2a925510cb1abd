/*
 * Area record holding counties and amenities as raw JSON strings; its coordinates may be null.
 */
package org.garrero.app

data class AreaListItem(
    val id: String,
    val name: String,
    val countiesJson: String?,
    val trailCount: Int,
    val locationLat: Double?,
    val locationLon: Double?,
    val activityTags: String,
    val amenitiesJson: String? = null,
)
