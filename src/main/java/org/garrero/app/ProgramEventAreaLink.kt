/*
 * Serializable pairing of one event id with one area id.
 */
package org.garrero.app

import kotlinx.serialization.Serializable

@Serializable
data class ProgramEventAreaLink(
    val eventId: String,
    val areaId: String,
)
