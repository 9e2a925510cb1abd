package org.garrero.app

/** Stored Programs rows: run metadata, events and event↔area links. */
data class StoredProgramsRows(
    val meta: ProgramsMetaEntity,
    val events: List<ProgramEventEntity>,
    val links: List<ProgramEventAreaLinkEntity>,
)
