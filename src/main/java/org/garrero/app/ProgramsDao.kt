/*
 * Keeps one stored programs snapshot in three Room tables: a single meta row, the event rows and
 * the event-to-area link rows. replacePrograms swaps the whole snapshot at once,
 * readStoredPrograms reads it back as one StoredProgramsRows, and updateFreshness restamps the
 * meta row without touching events or links.
 */
package org.garrero.app

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface ProgramsDao {
    /**
     * Meta is kept as one row with id 1, so null here means no snapshot has been saved yet.
     */
    @Query("SELECT * FROM programs_meta WHERE id = 1")
    suspend fun getMeta(): ProgramsMetaEntity?

    @Query("SELECT * FROM program_events ORDER BY startAtEpochMs ASC, title ASC, id ASC")
    suspend fun getAllEvents(): List<ProgramEventEntity>

    @Query("SELECT * FROM program_event_area_links")
    suspend fun getAllLinks(): List<ProgramEventAreaLinkEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMeta(meta: ProgramsMetaEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertEvents(events: List<ProgramEventEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLinks(links: List<ProgramEventAreaLinkEntity>)

    @Query("DELETE FROM programs_meta")
    suspend fun clearMeta()

    @Query("DELETE FROM program_events")
    suspend fun clearEvents()

    @Query("DELETE FROM program_event_area_links")
    suspend fun clearLinks()

    @Transaction
    suspend fun replacePrograms(
        meta: ProgramsMetaEntity,
        events: List<ProgramEventEntity>,
        links: List<ProgramEventAreaLinkEntity>,
    ) {
        // All three tables are emptied before inserting, so no rows from an earlier snapshot
        // survive; as a transaction, a failure rolls everything back and leaves the previous data.
        clearLinks()
        clearEvents()
        clearMeta()
        insertMeta(meta)
        // Meta is always written, so an empty event list still reads back as a stored, non-null
        // snapshot.
        if (events.isNotEmpty()) {
            insertEvents(events)
        }
        if (links.isNotEmpty()) {
            insertLinks(links)
        }
    }

    @Transaction
    suspend fun readStoredPrograms(): StoredProgramsRows? {
        // With no meta row, events and links are not read at all; the transaction keeps the three
        // reads consistent.
        val meta = getMeta() ?: return null
        return StoredProgramsRows(
            meta = meta,
            events = getAllEvents(),
            links = getAllLinks(),
        )
    }

    /**
     * Only row id 1 is changed, so before any replacePrograms call this updates nothing.
     */
    @Query("UPDATE programs_meta SET verifiedAt = :verifiedAt, lastCheckedAtEpochMs = :checkedAtEpochMs, sourceLabel = :sourceLabel WHERE id = 1")
    suspend fun updateFreshness(
        verifiedAt: String,
        checkedAtEpochMs: Long,
        sourceLabel: String,
    )
}
