/*
 * Serializable season window; optional dates and year default to null when absent.
 */
package org.garrero.app

import kotlinx.serialization.Serializable

@Serializable
data class SeasonWindow(
    val kind: String,
    val startDate: String? = null,
    val endDate: String? = null,
    val year: Int? = null
)
