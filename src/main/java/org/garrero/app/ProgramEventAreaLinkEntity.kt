/*
 * Event-to-area id pair, keyed by both ids; as a data class it compares by value.
 */
package org.garrero.app

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "program_event_area_links",
    primaryKeys = ["eventId", "areaId"],
    indices = [Index("areaId"), Index("eventId")],
)
data class ProgramEventAreaLinkEntity(
    val eventId: String,
    val areaId: String,
)
