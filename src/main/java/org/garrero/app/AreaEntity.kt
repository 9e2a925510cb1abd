/*
 * Holds one area as a flat row, with several fields kept as JSON text, plus search strings and
 * location and boundary flags.
 */
package org.garrero.app

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Coordinates, activityTags, brochureJson and officialMapJson have defaults, so callers may omit
 * them; every other field must be passed, with nullable ones allowing null.
 */
@Entity(tableName = "areas", indices = [Index("nameSearch"), Index("trailCount")])
data class AreaEntity(
    @PrimaryKey val id: String,
    val name: String,
    val nameSearch: String,
    val countiesJson: String?,
    val countiesSearch: String,
    val activitiesJson: String?,
    val accessNote: String?,
    val amenitiesJson: String?,
    val accessHours: String?,
    val closuresJson: String?,
    val sourceJson: String?,
    val trailCoverage: String,
    val hasLocation: Boolean,
    val hasBoundary: Boolean,
    val locationLat: Double? = null,
    val locationLon: Double? = null,
    val activityTags: String = "",
    val trailCount: Int,
    val brochureJson: String? = null,
    val officialMapJson: String? = null
)
