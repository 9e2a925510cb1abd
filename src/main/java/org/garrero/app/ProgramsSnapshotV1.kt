package org.garrero.app

import kotlinx.serialization.Serializable

/**
 * Serializable snapshot of program events and their area links.
 */
@Serializable
data class ProgramsSnapshotV1(
    val schemaVersion: Int,
    val revision: String,
    val publishedAt: String,
    val events: List<ProgramEvent>,
    val eventAreaLinks: List<ProgramEventAreaLink> = emptyList(),
)
