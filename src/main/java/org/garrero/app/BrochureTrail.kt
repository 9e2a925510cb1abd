/*
 * Serializable trail record with a name, mileage and an optional scope that is null when absent.
 */
package org.garrero.app

import kotlinx.serialization.Serializable

@Serializable
data class BrochureTrail(
    val name: String,
    val miles: Double,
    val scope: String? = null,
)
