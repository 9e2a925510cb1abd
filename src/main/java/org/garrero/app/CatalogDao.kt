/*
 * Room data access for a stored catalog of areas, their geometries and trails, plus one metadata
 * row. Lookups fetch a single area, its geometry or its trails sorted by name. replaceCatalog
 * swaps the whole catalog in one transaction. searchAreas builds list rows with per-area trail
 * totals, filtered by a LIKE pattern and a trail-surface mode, and countMatchingAreas counts the
 * matches using the same filter.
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
     * The metadata table is read as a single row keyed by id 0; the result is null when no catalog
     * has been stored.
     */
    @Query("SELECT * FROM catalog_meta WHERE id = 0")
    suspend fun getMeta(): CatalogMetaEntity?

    @Query("SELECT * FROM areas WHERE id = :areaId")
    suspend fun getAreaById(areaId: String): AreaEntity?

    @Query("SELECT id, name FROM areas")
    suspend fun listAreaNames(): List<AreaIdName>

    /**
     * IN returns each matching area once, so repeated ids in the list are not counted twice.
     */
    @Query("SELECT COUNT(*) FROM areas WHERE id IN (:ids)")
    suspend fun countExistingAreas(ids: List<String>): Int

    @Query("SELECT * FROM area_geometries WHERE area_id = :areaId")
    suspend fun getAreaGeometry(areaId: String): AreaGeometryEntity?

    @Query("SELECT * FROM trails WHERE area_id = :areaId ORDER BY name")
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

    @Query("DELETE FROM area_geometries")
    suspend fun deleteAllGeometries()

    @Query("DELETE FROM areas")
    suspend fun deleteAllAreas()

    @Query("DELETE FROM catalog_meta WHERE id = 0")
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

    /**
     * Per-area totals come from correlated subqueries. SUM gives null for an area with no trails,
     * and COALESCE turns that into 0 miles. sort_date_ms uses image_updated_at_source only when it
     * is positive; for example, 0 or null falls back to updated_at.
     */
    @Query(
        """
        SELECT a.id, a.name, a.description_first_paragraph, a.image, a.location_raw,
          a.features_csv,
          COALESCE((SELECT SUM(t.distance_miles) FROM trails t WHERE t.area_id = a.id), 0) AS trail_length_miles,
          COALESCE((SELECT COUNT(*) FROM trails t WHERE t.area_id = a.id), 0) AS trail_count,
          CASE WHEN a.image_updated_at_source IS NOT NULL AND a.image_updated_at_source > 0
            THEN a.image_updated_at_source ELSE a.updated_at END AS sort_date_ms,
          CASE WHEN a.image_content_hash IS NOT NULL AND string_hash = CAST(a.image_content_hash AS INTEGER)
            THEN 1 ELSE 0 END AS image_hash_match,
          a.image_updated_at_source
        FROM areas a
        WHERE (:queryLike = '' OR a.search_text LIKE :queryLike)
          AND (:trailFilterMode = 0 OR (:trailFilterMode = 1 AND (
                SELECT LOWER(TRIM(REPLACE(t.surface, '-', ' '))) IN ('pavement', 'paved') FROM trails t WHERE t.area_id = a.id LIMIT 1
              ) IS NOT NULL) OR (:trailFilterMode = 2 AND (
                SELECT LOWER(TRIM(REPLACE(t.surface, '-', ' '))) IN ('pavement', 'paved') FROM trails t WHERE t.area_id = a.id LIMIT 1
              ) IS NULL))
          AND (:trailFilterMode != 1 OR EXISTS (
                SELECT 1 FROM trails t WHERE t.area_id = a.id AND LOWER(TRIM(REPLACE(t.surface, '-', ' '))) IN ('pavement', 'paved')
              ))
          AND (:trailFilterMode != 2 OR EXISTS (SELECT 1 FROM trails t WHERE t.area_id = a.id)
            AND NOT EXISTS (SELECT 1 FROM trails t WHERE t.area_id = a.id AND LOWER(TRIM(REPLACE(t.surface, '-', ' '))) IN ('pavement', 'paved')))
        ORDER BY a.name
        """,
    )
    /**
     * An empty queryLike skips the text filter; otherwise it is used as the LIKE pattern exactly
     * as given, so the caller adds any % wildcards. Surfaces are normalised by replacing hyphens
     * with spaces, trimming and lowercasing, so 'Paved' matches but 'semi-paved' becomes 'semi
     * paved' and does not. The EXISTS clauses make mode 1 require a paved trail and mode 2 require
     * at least one trail with none paved.
     */
    suspend fun searchAreas(
        queryLike: String,
        trailFilterMode: Int,
    ): List<AreaListItem>

    /**
     * This WHERE clause repeats the one in searchAreas exactly; change both together, or the count
     * and the list will disagree.
     */
    @Query(
        """
        SELECT COUNT(*) FROM areas a
        WHERE (:queryLike = '' OR a.search_text LIKE :queryLike)
          AND (:trailFilterMode = 0 OR (:trailFilterMode = 1 AND (
                SELECT LOWER(TRIM(REPLACE(t.surface, '-', ' '))) IN ('pavement', 'paved') FROM trails t WHERE t.area_id = a.id LIMIT 1
              ) IS NOT NULL) OR (:trailFilterMode = 2 AND (
                SELECT LOWER(TRIM(REPLACE(t.surface, '-', ' '))) IN ('pavement', 'paved') FROM trails t WHERE t.area_id = a.id LIMIT 1
              ) IS NULL))
          AND (:trailFilterMode != 1 OR EXISTS (
                SELECT 1 FROM trails t WHERE t.area_id = a.id AND LOWER(TRIM(REPLACE(t.surface, '-', ' '))) IN ('pavement', 'paved')
              ))
          AND (:trailFilterMode != 2 OR EXISTS (SELECT 1 FROM trails t WHERE t.area_id = a.id)
            AND NOT EXISTS (SELECT 1 FROM trails t WHERE t.area_id = a.id AND LOWER(TRIM(REPLACE(t.surface, '-', ' '))) IN ('pavement', 'paved')))
        """,
    )
    suspend fun countMatchingAreas(
        queryLike: String,
        trailFilterMode: Int,
    ): Int
}
