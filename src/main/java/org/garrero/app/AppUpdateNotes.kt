/*
 * Serializable change notes for a version code, valid only with 1–8 non-blank entries of at most
 * 240 characters.
 */
package org.garrero.app

import kotlinx.serialization.Serializable

@Serializable
data class AppUpdateNotes(
    val versionCode: Long,
    val changes: List<String>,
) {
    fun hasValidChanges(): Boolean =
        changes.size in 1..8 && changes.all { it.isNotBlank() && it.length <= 240 }
}
