/*
 * Holds an area's stored location and boundary as optional JSON strings.
 */
package org.garrero.app

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

@Entity(
    tableName = "area_geometry",
    foreignKeys = [ForeignKey(entity = AreaEntity::class, parentColumns = ["id"], childColumns = ["areaId"], onDelete = ForeignKey.CASCADE)],
)
data class AreaGeometryEntity(
    @PrimaryKey val areaId: String,
    val locationJson: String?,
    val boundaryJson: String?
)
