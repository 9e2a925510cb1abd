/*
 * Serializable record pairing a source URL with its verification text, both strings.
 */
package org.garrero.app

import kotlinx.serialization.Serializable

@Serializable
data class AreaSource(val url: String, val verifiedAt: String)
