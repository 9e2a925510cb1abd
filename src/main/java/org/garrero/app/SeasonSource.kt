/*
 * Serializable record pairing a source URL with its verification timestamp string.
 */
package org.garrero.app

import kotlinx.serialization.Serializable

@Serializable
data class SeasonSource(
    val url: String,
    val verifiedAt: String
)
