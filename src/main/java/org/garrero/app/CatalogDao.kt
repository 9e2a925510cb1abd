/*
 * Room data access for a stored catalog of areas, their geometries and trails, plus one metadata
 * row. Lookups fetch a single area, its geometry or its trails sorted by id. replaceCatalog
 * swaps the whole catalog in one transaction. searchAreas builds list rows filtered by a LIKE
 * pattern on the name and county search text and a trail-length mode, and countMatchingAreas
 * counts the matches using the same filter.
 */
package org.garrero.app

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface CatalogDao {
    /**
     * The metadata table is read as a single row keyed by id 1; the result is null when no catalog
     * has been stored.
     */
    @Query("SELECT * FROM catalog_meta WHERE id = 1")
    suspend fun getMeta(): CatalogMetaEntity?

    @Query("SELECT * FROM areas WHERE id = :areaId")
    suspend fun getAreaById(areaId: String): AreaEntity?

    @Query("SELECT id, name, countiesJson, locationLat, locationLon FROM areas")
    suspend fun listAreaNames(): List<AreaIdName>

    /**
     * IN returns each matching area once, so repeated ids in the list are not counted twice.
     */
    @Query("SELECT COUNT(*) FROM areas WHERE id IN (:ids)")
    suspend fun countExistingAreas(ids: List<String>): Int

    @Query("SELECT * FROM area_geometry WHERE areaId = :areaId")
    suspend fun getAreaGeometry(areaId: String): AreaGeometryEntity?

    @Query("SELECT * FROM trails WHERE areaId = :areaId ORDER BY id ASC")
    suspend fun getTrailsForArea(areaId: String): List<TrailEntity>

    /**
     * REPLACE overwrites any row with the same key, so inserting an existing id updates that row
     * instead of failing; the same holds for the three inserts below.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMeta(meta: CatalogMetaEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAreas(areas: List<AreaEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertGeometries(geometries: List<AreaGeometryEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTrails(trails: List<TrailEntity>)

    @Query("DELETE FROM trails")
    suspend fun deleteAllTrails()

    @Query("DELETE FROM area_geometry")
    suspend fun deleteAllGeometries()

    @Query("DELETE FROM areas")
    suspend fun deleteAllAreas()

    @Query("DELETE FROM catalog_meta")
    suspend fun deleteMeta()

    /**
     * Runs in one Room transaction, so if any delete or insert throws, all steps roll back and the
     * previous catalog stays. Trails and geometries are cleared before areas, and the new metadata
     * is written before areas, geometries and trails.
     */
    @Transaction
    suspend fun replaceCatalog(
        meta: CatalogMetaEntity,
        areas: List<AreaEntity>,
        geometries: List<AreaGeometryEntity>,
        trails: List<TrailEntity>,
    ) {
        deleteAllTrails()
        deleteAllGeometries()
        deleteAllAreas()
        deleteMeta()
        insertMeta(meta)
        insertAreas(areas)
        insertGeometries(geometries)
        insertTrails(trails)
    }

    @Query(
        """
        SELECT id, name, countiesJson, trailCount, locationLat, locationLon, activityTags, amenitiesJson
        FROM areas
        WHERE (:queryLike IS NULL OR nameSearch LIKE :queryLike ESCAPE '\' OR countiesSearch LIKE :queryLike ESCAPE '\')
          AND (
            :trailFilterMode = 0
            OR (:trailFilterMode = 1 AND trailCount > 0)
            OR (:trailFilterMode = 2 AND EXISTS (SELECT 1 FROM trails t WHERE t.areaId = areas.id AND t.lengthMiles IS NOT NULL AND t.lengthMiles > 0 AND t.lengthMiles < 2.0))
            OR (:trailFilterMode = 3 AND EXISTS (SELECT 1 FROM trails t WHERE t.areaId = areas.id AND t.lengthMiles IS NOT NULL AND t.lengthMiles >= 2.0 AND t.lengthMiles <= 5.0))
            OR (:trailFilterMode = 4 AND EXISTS (SELECT 1 FROM trails t WHERE t.areaId = areas.id AND t.lengthMiles IS NOT NULL AND t.lengthMiles > 5.0))
          )
        ORDER BY name COLLATE NOCASE ASC, id ASC
        """,
    )
    /**
     * A null queryLike skips the text filter; otherwise it is used as the LIKE pattern exactly as
     * given, with backslash as the escape character, so the caller adds any % wildcards. Mode 0
     * keeps every area, 1 areas with trails, and 2 to 4 areas with a trail under 2, from 2 to 5,
     * or over 5 miles.
     */
    suspend fun searchAreas(
        queryLike: String?,
        trailFilterMode: Int,
    ): List<AreaListItem>

    /**
     * This WHERE clause repeats the one in searchAreas exactly; change both together, or the count
     * and the list will disagree.
     */
    @Query(
        """
        SELECT COUNT(*)
        FROM areas
        WHERE (:queryLike IS NULL OR nameSearch LIKE :queryLike ESCAPE '\' OR countiesSearch LIKE :queryLike ESCAPE '\')
          AND (
            :trailFilterMode = 0
            OR (:trailFilterMode = 1 AND trailCount > 0)
            OR (:trailFilterMode = 2 AND EXISTS (SELECT 1 FROM trails t WHERE t.areaId = areas.id AND t.lengthMiles IS NOT NULL AND t.lengthMiles > 0 AND t.lengthMiles < 2.0))
            OR (:trailFilterMode = 3 AND EXISTS (SELECT 1 FROM trails t WHERE t.areaId = areas.id AND t.lengthMiles IS NOT NULL AND t.lengthMiles >= 2.0 AND t.lengthMiles <= 5.0))
            OR (:trailFilterMode = 4 AND EXISTS (SELECT 1 FROM trails t WHERE t.areaId = areas.id AND t.lengthMiles IS NOT NULL AND t.lengthMiles > 5.0))
          )
        """,
    )
    suspend fun countMatchingAreas(
        queryLike: String?,
        trailFilterMode: Int,
    ): Int
}
