/*
 * Holds a programs manifest and snapshot, their parsed events, and end epochs keyed by event id.
 */
package org.garrero.app

data class ValidatedProgramsRelease(
    val manifest: ProgramsManifestV1,
    val snapshot: ProgramsSnapshotV1,
    val parsedEvents: List<Pair<ProgramEvent, Long>>,
    val endEpochsByEventId: Map<String, Long?>,
)
