/*
 * Serializable scope that needs a kind; label falls back to null when missing.
 */
package org.garrero.app

import kotlinx.serialization.Serializable

@Serializable
data class SeasonScope(
    val kind: String,
    val label: String? = null,
)
