/*
 * Serializable location record with a required kind and an optional name that defaults to null
 * when absent.
 */
package org.garrero.app

import kotlinx.serialization.Serializable

@Serializable
data class ProgramLocation(
    val kind: String,
    val name: String? = null
)
