/*
 * Holds one stored program event: its source and verification time, a schedule kept both as text
 * and as epoch milliseconds, its location, its status and its registration details.
 */
package org.garrero.app

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "program_events",
    indices = [Index("startAtEpochMs")],
)
data class ProgramEventEntity(
    @PrimaryKey val id: String,
    val sourceId: String,
    val sourceUrl: String,
    val sourceVerifiedAt: String,
    val title: String,
    val startAt: String,
    val endAt: String?,
    val startAtEpochMs: Long,
    val endAtEpochMs: Long?,
    val timeZone: String,
    val locationKind: String,
    val locationName: String?,
    val status: String,
    val registrationRequirement: String,
    val registrationAvailability: String,
    val registrationUrl: String?
)
