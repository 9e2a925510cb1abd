/*
 * Serializable closure notice whose source URL and verification time default to null when absent.
 */
package org.garrero.app

import kotlinx.serialization.Serializable

@Serializable
data class AreaClosureNotice(
    val kind: String,
    val title: String,
    val detail: String,
    val sourceUrl: String? = null,
    val verifiedAt: String? = null,
)
