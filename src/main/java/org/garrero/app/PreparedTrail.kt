/*
 * Holds one trail's display name, optional length, uses, access note, geometry and bounds.
 */
package org.garrero.app

import kotlinx.serialization.json.JsonObject

data class PreparedTrail(
    val id: String,
    val displayName: String,
    val isUnnamed: Boolean,
    val lengthMiles: Double?,
    val formattedMiles: String?,
    val uses: List<String>?,
    val accessNote: String?,
    val geometry: JsonObject?,
    val bounds: GeoBounds?,
) {
    /**
     * True only when bounds is non-null, even if geometry is set.
     */
    val hasGeometry: Boolean get() = bounds != null
}
