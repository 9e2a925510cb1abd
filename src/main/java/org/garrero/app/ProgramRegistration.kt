/*
 * Serializable registration details with required requirement and availability strings, plus an
 * optional url defaulting to null.
 */
package org.garrero.app

import kotlinx.serialization.Serializable

@Serializable
data class ProgramRegistration(
    val requirement: String,
    val availability: String,
    val url: String? = null
)
