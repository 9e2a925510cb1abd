/*
 * Serializable record pairing a document URL with its source URL and verification time.
 */
package org.garrero.app

import kotlinx.serialization.Serializable

@Serializable
data class AreaDocumentLink(
    val url: String,
    val sourceUrl: String,
    val verifiedAt: String
)
