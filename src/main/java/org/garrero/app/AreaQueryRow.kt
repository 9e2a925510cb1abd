/*
 * Pairs an area list entry with an optional distance in miles.
 */
package org.garrero.app

data class AreaQueryRow(
    val item: AreaListItem,
    val distanceMiles: Double? = null,
)
