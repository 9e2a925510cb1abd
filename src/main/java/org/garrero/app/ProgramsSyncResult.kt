/*
 * Reports a programs sync as unchanged, updated or failed; a failure carries the existing
 * metadata, which may be null, and a reason.
 */
package org.garrero.app

sealed interface ProgramsSyncResult {
    data class Unchanged(val meta: ProgramsMetaEntity) : ProgramsSyncResult
    data class Updated(val meta: ProgramsMetaEntity) : ProgramsSyncResult
    data class FailedPreservingExisting(
        val existingMeta: ProgramsMetaEntity?,
        val reason: String,
    ) : ProgramsSyncResult
}
