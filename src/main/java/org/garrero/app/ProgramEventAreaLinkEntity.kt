/*
 * Unannotated event-to-area id pair; as a data class it compares by value.
 */
package org.garrero.app

data class ProgramEventAreaLinkEntity(
    val eventId: String,
    val areaId: String,
)
