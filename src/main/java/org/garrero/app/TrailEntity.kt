package org.garrero.app

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** A trail: `geometryJson` holds its geometry as JSON, `usesJson` its uses as JSON. */
@Entity(
    tableName = "trails",
    foreignKeys = [ForeignKey(entity = AreaEntity::class, parentColumns = ["id"], childColumns = ["areaId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("areaId")],
)
data class TrailEntity(
    @PrimaryKey val id: String,
    val areaId: String,
    val name: String?,
    val geometryJson: String?,
    val lengthMiles: Double?,
    val usesJson: String?,
    val accessNote: String?,
)
