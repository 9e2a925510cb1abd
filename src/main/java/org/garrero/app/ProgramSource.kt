/*
 * Serializable source record with an id, url and verifiedAt string, all required when decoding.
 */
package org.garrero.app

import kotlinx.serialization.Serializable

@Serializable
data class ProgramSource(
    val id: String,
    val url: String,
    val verifiedAt: String
)
