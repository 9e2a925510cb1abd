/*
 * A serializable manifest giving a programs payload's path, revision, timestamps, sha256 value and
 * event count.
 */
package org.garrero.app

import kotlinx.serialization.Serializable

@Serializable
data class ProgramsManifestV1(
    val schemaVersion: Int,
    val revision: String,
    val publishedAt: String,
    val verifiedAt: String,
    val payloadPath: String,
    val sha256: String,
    val eventCount: Int,
)
