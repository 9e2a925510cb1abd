/*
 * Holds an area's id and name, with optional county and miles.
 */
package org.garrero.app

data class SeasonAreaResult(
    val id: String,
    val name: String,
    val county: String?,
    val miles: Double?
)
