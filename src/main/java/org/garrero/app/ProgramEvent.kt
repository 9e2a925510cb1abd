/*
 * Serializable event record with times kept as strings beside a separate time zone; endAt may be
 * absent from input and then decodes as null.
 */
package org.garrero.app

import kotlinx.serialization.Serializable

@Serializable
data class ProgramEvent(
    val id: String,
    val source: ProgramSource,
    val title: String,
    val startAt: String,
    val endAt: String? = null,
    val timeZone: String,
    val location: ProgramLocation,
    val status: String,
    val registration: ProgramRegistration,
)
