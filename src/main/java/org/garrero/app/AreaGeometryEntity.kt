/*
 * Holds an area's stored location and boundary as optional JSON strings.
 */
package org.garrero.app

data class AreaGeometryEntity(
    val areaId: String,
    val locationJson: String?,
    val boundaryJson: String?
)
