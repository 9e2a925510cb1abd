/*
 * Records the imported catalog's revision, its area and trail counts, and its import and
 * verification times, with an id that defaults to 1.
 */
package org.garrero.app

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "catalog_meta")
data class CatalogMetaEntity(
    @PrimaryKey val id: Int = 1,
    val revision: String,
    val publishedAt: String?,
    val totalAreaCount: Int,
    val areasWithTrailsCount: Int,
    val totalTrailCount: Int,
    val areasWithActivitiesCount: Int = 0,
    val importedAtEpochMs: Long,
    val areasVerifiedAt: String? = null,
    val areasSnapshotSha256: String? = null,
    val lastAreasCheckAt: Long? = null,
)
