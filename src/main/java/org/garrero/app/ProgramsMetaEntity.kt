/*
 * Programs metadata record with a default id of 1, an epoch-millisecond check time and a source
 * label.
 */
package org.garrero.app

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "programs_meta")
data class ProgramsMetaEntity(
    @PrimaryKey val id: Int = 1,
    val revision: String,
    val publishedAt: String,
    val verifiedAt: String,
    val sha256: String,
    val eventCount: Int,
    val lastCheckedAtEpochMs: Long,
    val sourceLabel: String,
)
