/*
 * Keeps a local copy of the outdoor-area catalog in sync and answers queries against it through
 * CatalogDao. A catalog comes either from a bundled JSON string or from an areas feed checked
 * against a manifest, and both paths end in importCatalog. importCatalog turns each area and trail
 * into flat entities, stores list and object fields as JSON text, and replaces the whole catalog
 * together with a single meta row. Both write paths hold the same mutex, so their
 * read-check-replace steps never interleave. The read methods run outside that lock: they filter
 * and sort search rows in memory, and they decode the stored JSON back into summaries.
 */
package org.garrero.app

import android.content.Context
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

class CatalogRepository(
    private val dao: CatalogDao,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
    // ignoreUnknownKeys lets decoding accept stored JSON that carries fields the serializers don't
    // declare.
    private val json = Json { ignoreUnknownKeys = true }
    // Serializes syncFromJsonIfNeeded and refreshAreas, so that one cannot replace the catalog
    // between the other's getMeta and its write.
    private val catalogWrite = Mutex()
    // The bundled official maps, read by ensureCatalog; empty until then.
    @Volatile
    private var bundledOfficialMaps: Map<String, OfficialAreaMap> = emptyMap()

    // Imports the bundled catalog when the database holds none (or an older bundle) and returns
    // the stored meta; throws when there is no catalog at all.
    suspend fun ensureCatalog(context: Context): CatalogMetaEntity {
        val assets = context.assets
        bundledOfficialMaps = assets.open(BUNDLED_OFFICIAL_MAPS_ASSET).bufferedReader().use {
            CatalogReader.readOfficialMaps(it.readText())
        }
        val revision = assets.open(BUNDLED_CATALOG_ASSET).use(::extractRevisionFromStream).orEmpty()
        return checkNotNull(
            syncFromJsonIfNeeded(revision, bundledOfficialMaps) {
                assets.open(BUNDLED_CATALOG_ASSET).bufferedReader().use { it.readText() }
            },
        ) { "No area catalog is available." }
    }

    fun officialMaps(): Map<String, OfficialAreaMap> = bundledOfficialMaps

    // Returns the stored meta unchanged, or the meta of a fresh import, or the old meta (possibly
    // null) when reading or parsing the bundle fails.
    suspend fun syncFromJsonIfNeeded(
        revisionHint: String,
        officialMaps: Map<String, OfficialAreaMap> = emptyMap(),
        readJson: () -> String,
    ): CatalogMetaEntity? = catalogWrite.withLock {
        val meta = dao.getMeta()
        // Once a feed verification is recorded, the bundle never overwrites the catalog, even if
        // its revision differs; without one, a matching revision hint skips the import.
        if (meta != null && (meta.areasVerifiedAt != null || meta.revision == revisionHint)) {
            return@withLock meta
        }

        // An unreadable or malformed bundled catalog leaves the stored meta in place.
        try {
            val summary = CatalogReader.read(readJson())
            importCatalog(summary, officialMaps)
        } catch (e: IOException) {
            meta
        } catch (e: IllegalArgumentException) {
            meta
        }
    }

    // Imports the feed catalog unless the stored data is feed-verified at the same revision, in
    // which case only the verification fields of meta are rewritten.
    suspend fun refreshAreas(
        feed: AreasFeedClient,
        officialMaps: Map<String, OfficialAreaMap>,
        checkedAt: Long,
    ): CatalogMetaEntity = catalogWrite.withLock {
        val currentMeta = dao.getMeta()
        // The flag passed to manifest is true exactly when no verified timestamp is stored yet;
        // the returned boolean decides whether checkedAt is recorded or left null.
        val (areasManifest, fromPrimary) = feed.manifest(currentMeta?.areasVerifiedAt == null)
        val checkedAtValue = if (fromPrimary) checkedAt else null

        if (currentMeta?.areasVerifiedAt != null) {
            // A stored verification implies both timestamps parse; require throws
            // IllegalArgumentException when the manifest's verifiedAt is earlier than the stored
            // one.
            val manifestVerifiedAt = parseIsoInstantEpochMs(areasManifest.verifiedAt)!!
            val storedVerifiedAt = parseIsoInstantEpochMs(currentMeta.areasVerifiedAt)!!
            require(manifestVerifiedAt >= storedVerifiedAt)
            // For the same revision, the hash, publish time and both counts must all match the
            // stored meta, otherwise require throws; when they match, the existing rows are kept
            // and no catalog is fetched.
            if (currentMeta.revision == areasManifest.revision) {
                require(
                    currentMeta.areasSnapshotSha256 == areasManifest.sha256 &&
                        currentMeta.publishedAt == areasManifest.publishedAt &&
                        currentMeta.totalAreaCount == areasManifest.areaCount &&
                        currentMeta.totalTrailCount == areasManifest.trailCount,
                )
                return@withLock currentMeta.copy(
                    areasVerifiedAt = areasManifest.verifiedAt,
                    lastAreasCheckAt = checkedAtValue,
                ).also {
                    // Checked just before writing, so a refresh cancelled during the manifest
                    // fetch persists nothing.
                    coroutineContext.ensureActive()
                    dao.insertMeta(it)
                }
            }
        }

        // Reached when nothing was verified before or the revision changed; the manifest is passed
        // on so its verifiedAt and sha256 are stored in the new meta.
        val summary = feed.catalog(areasManifest)
        coroutineContext.ensureActive()
        importCatalog(
            summary = summary,
            officialMaps = officialMaps,
            manifest = areasManifest,
            checkedAt = checkedAtValue,
        )
    }

    private suspend fun importCatalog(
        summary: CatalogSummary,
        officialMaps: Map<String, OfficialAreaMap>,
        manifest: AreasManifest? = null,
        checkedAt: Long? = null,
    ): CatalogMetaEntity {
        // groupBy only creates non-empty lists, so areas without trails are absent here and read
        // back as an empty list below.
        val trailsByArea = summary.trails.groupBy { it.areaId }
        val areas = summary.areas.map { area ->
            val trails = trailsByArea[area.id].orEmpty()
            // hasLocation is also true when a location exists but no point could be extracted from
            // it; in that case the lat/lon columns stay null.
            val point = extractPointCoordinates(area.location)
            // Activity tags merge declared activities, amenities, the trail count, every trail's
            // uses and any official brochure activities for this area id.
            val activityTags = extractAreaActivityTags(
                area.activities,
                area.amenities,
                trails.size,
                trails.flatMap { it.uses.orEmpty() },
                officialMaps[area.id]?.brochure?.activities.orEmpty(),
            )
            AreaEntity(
                id = area.id,
                name = area.name,
                nameSearch = normalizeCatalogSearchText(area.name),
                countiesJson = area.counties?.let {
                    json.encodeToString(ListSerializer(String.serializer()), it)
                },
                countiesSearch = buildCountySearchIndex(area.counties),
                activitiesJson = area.activities?.let {
                    json.encodeToString(ListSerializer(String.serializer()), it)
                },
                accessNote = area.accessNote,
                amenitiesJson = area.amenities?.let {
                    json.encodeToString(ListSerializer(String.serializer()), it)
                },
                accessHours = area.accessHours,
                closuresJson = area.closures?.let {
                    json.encodeToString(ListSerializer(AreaClosureNotice.serializer()), it)
                },
                sourceJson = area.source?.let {
                    json.encodeToString(AreaSource.serializer(), it)
                },
                trailCoverage = area.trailCoverage,
                hasLocation = point != null || area.location != null,
                hasBoundary = area.boundary != null,
                locationLat = point?.lat,
                locationLon = point?.lon,
                trailCount = trails.size,
                activityTags = encodeActivityTags(activityTags),
                brochureJson = area.brochure?.let {
                    json.encodeToString(AreaDocumentLink.serializer(), it)
                },
                officialMapJson = area.officialMap?.let {
                    json.encodeToString(AreaDocumentLink.serializer(), it)
                },
            )
        }
        // Geometry is kept in its own entity, one per area, as the raw JSON text of location and
        // boundary.
        val areaGeometries = summary.areas.map { area ->
            AreaGeometryEntity(
                areaId = area.id,
                locationJson = area.location?.toString(),
                boundaryJson = area.boundary?.toString(),
            )
        }

        val trails = summary.trails.map { trail ->
            TrailEntity(
                id = trail.id,
                areaId = trail.areaId,
                name = trail.name,
                geometryJson = trail.geometry?.toString(),
                lengthMiles = trail.lengthMiles,
                usesJson = trail.uses?.let {
                    json.encodeToString(ListSerializer(String.serializer()), it)
                },
                accessNote = trail.accessNote,
            )
        }

        // A single meta row with id 1 describes the whole catalog; areasWithTrailsCount is the
        // number of distinct areaIds among trails.
        val meta = CatalogMetaEntity(
            id = 1,
            revision = summary.revision,
            publishedAt = summary.publishedAt,
            totalAreaCount = summary.areas.size,
            areasWithTrailsCount = trailsByArea.values.count { it.isNotEmpty() },
            totalTrailCount = summary.trails.size,
            areasWithActivitiesCount = summary.areas.count { it.activities != null },
            importedAtEpochMs = nowMs(),
            areasVerifiedAt = manifest?.verifiedAt,
            areasSnapshotSha256 = manifest?.sha256,
            lastAreasCheckAt = checkedAt,
        )
        // Meta, areas, geometries and trails are handed over in one call, so the DAO replaces them
        // together.
        dao.replaceCatalog(meta, areas, areaGeometries, trails)
        return meta
    }

    suspend fun loadAreaIndex(): List<AreaIdName> = dao.listAreaNames()

    // Point and counties of every area, keyed by id, for matching programs to areas.
    suspend fun programAreaLocations(): Map<String, ProgramAreaLocation> =
        dao.listAreaNames().associate { row ->
            val point = if (row.locationLat != null && row.locationLon != null) {
                GeoPoint(row.locationLon, row.locationLat)
            } else {
                null
            }
            row.id to ProgramAreaLocation(point, decodeCounties(row.countiesJson))
        }

    // Counts how many of the given ids exist in the catalog.
    suspend fun countSavedInCatalog(savedAreaIds: Set<String>): Int {
        if (savedAreaIds.isEmpty()) {
            return 0
        }
        // The ids go to the DAO in chunks of at most 900, and the per-chunk counts are added; 2000
        // ids make calls of 900, 900 and 200.
        return savedAreaIds.toList().chunked(900).sumOf { chunk ->
            dao.countExistingAreas(chunk)
        }
    }

    // Shortcut for a text search with only the trail filter set: trailsOnly maps to ANY_TRAIL,
    // otherwise ALL.
    suspend fun queryAreas(
        query: String,
        trailsOnly: Boolean,
    ): CatalogQueryResult = queryAreas(
        query = query,
        filters = CatalogFilterState(trailFilter = if (trailsOnly) TrailFilter.ANY_TRAIL else TrailFilter.ALL),
        userFix = null,
        savedAreaIds = emptySet(),
    )

    suspend fun queryAreas(
        query: String,
        filters: CatalogFilterState,
        userFix: UserFix? = null,
        savedAreaIds: Set<String> = emptySet(),
    ): CatalogQueryResult {
        val likePattern = buildLikePattern(query)
        // The DAO applies only the text pattern and the trail mode; the saved, activity and radius
        // filters below are applied in memory to the returned rows.
        var rows = dao.searchAreas(likePattern, filters.trailFilter.daoMode)
        if (filters.savedOnly) {
            rows = rows.filter { it.id in savedAreaIds }
        }
        if (filters.activities.isNotEmpty()) {
            rows = rows.filter { matchesAllActivities(it.activityTags, filters.activities) }
        }
        val radius = filters.radiusMiles
        // Without both a radius and a user fix, rows keep DAO order and carry no distance.
        val items = if (radius == null || userFix == null) {
            rows.map { AreaQueryRow(item = it, distanceMiles = null) }
        } else {
            rows.mapNotNull { candidate ->
                val lat = candidate.locationLat ?: return@mapNotNull null
                val lon = candidate.locationLon ?: return@mapNotNull null
                val distance = distanceMilesBetween(
                    userLon = userFix.lon,
                    userLat = userFix.lat,
                    areaLon = lon,
                    areaLat = lat,
                )
                // The radius bound is inclusive; an area exactly radius miles away is kept.
                if (distance <= radius.toDouble()) {
                    AreaQueryRow(item = candidate, distanceMiles = distance)
                } else {
                    null
                }
            }.sortedWith(
                compareBy<AreaQueryRow> { it.distanceMiles ?: Double.POSITIVE_INFINITY }
                    .thenBy { it.item.name.lowercase(Locale.US) }
                    .thenBy { it.item.id },
            )
        }
        // Usually the count of returned items; only an empty result from a trails-only text search
        // re-counts with TrailFilter.ALL, so a search for lake that finds three areas, none with
        // trails, reports 0 items but a count of 3.
        val matchingAreaCount = when {
            items.isNotEmpty() -> items.size
            filters.trailFilter != TrailFilter.ANY_TRAIL -> items.size
            filters.activities.isNotEmpty() -> items.size
            filters.isProximityActive -> items.size
            filters.savedOnly -> items.size
            likePattern == null -> items.size
            else -> dao.countMatchingAreas(
                queryLike = likePattern,
                trailFilterMode = TrailFilter.ALL.daoMode,
            )
        }
        return CatalogQueryResult(rows = items, unfilteredMatchCount = matchingAreaCount)
    }

    // Returns null only when the area row is missing; a missing geometry row just leaves location
    // and boundary null.
    suspend fun loadAreaDetail(areaId: String): LoadedAreaDetail? {
        val areaRow = dao.getAreaById(areaId) ?: return null
        val geometryRow = dao.getAreaGeometry(areaId)
        val trailRows = dao.getTrailsForArea(areaId)
        // Reverses the encoding done in importCatalog, decoding each stored JSON column back into
        // its list or object.
        val area = AreaSummary(
            id = areaRow.id,
            name = areaRow.name,
            counties = areaRow.countiesJson?.let {
                json.decodeFromString(ListSerializer(String.serializer()), it)
            },
            activities = areaRow.activitiesJson?.let {
                json.decodeFromString(ListSerializer(String.serializer()), it)
            },
            accessNote = areaRow.accessNote,
            source = areaRow.sourceJson?.let {
                json.decodeFromString(AreaSource.serializer(), it)
            },
            location = geometryRow?.locationJson?.let {
                json.parseToJsonElement(it).jsonObject
            },
            boundary = geometryRow?.boundaryJson?.let {
                json.parseToJsonElement(it).jsonObject
            },
            trailCoverage = areaRow.trailCoverage,
            amenities = areaRow.amenitiesJson?.let {
                json.decodeFromString(ListSerializer(String.serializer()), it)
            },
            accessHours = areaRow.accessHours,
            closures = areaRow.closuresJson?.let {
                json.decodeFromString(ListSerializer(AreaClosureNotice.serializer()), it)
            },
            brochure = areaRow.brochureJson?.let {
                json.decodeFromString(AreaDocumentLink.serializer(), it)
            },
            officialMap = areaRow.officialMapJson?.let {
                json.decodeFromString(AreaDocumentLink.serializer(), it)
            },
        )
        // Trails come back in the order the DAO returns them.
        val trails = trailRows.map { trailRow ->
            TrailSummary(
                id = trailRow.id,
                areaId = trailRow.areaId,
                name = trailRow.name,
                geometry = trailRow.geometryJson?.let {
                    json.parseToJsonElement(it).jsonObject
                },
                lengthMiles = trailRow.lengthMiles,
                uses = trailRow.usesJson?.let {
                    json.decodeFromString(ListSerializer(String.serializer()), it)
                },
                accessNote = trailRow.accessNote,
            )
        }
        return LoadedAreaDetail(area = area, trails = trails)
    }

    // Null input gives null; otherwise the stored JSON string array is decoded.
    fun decodeCounties(countiesJson: String?): List<String>? {
        return countiesJson?.let {
            json.decodeFromString(ListSerializer(String.serializer()), it)
        }
    }

    // Null input gives null; otherwise the stored JSON string array is decoded.
    fun decodeAmenities(amenitiesJson: String?): List<String>? {
        return amenitiesJson?.let {
            json.decodeFromString(ListSerializer(String.serializer()), it)
        }
    }

    companion object {
        private const val BUNDLED_CATALOG_ASSET = "areas-catalog.json"
        private const val BUNDLED_OFFICIAL_MAPS_ASSET = "official-maps.json"

        /**
         * Captures the string value of a "revision" key; the value cannot contain a double quote.
         */
        private val REVISION_REGEX = Regex(""""revision"\s*:\s*"([^"]+)"""")

        /**
         * Returns null when the normalized query is empty, which queryAreas treats as no text
         * filter.
         */
        internal fun buildLikePattern(rawQuery: String): String? {
            val normalizedQuery = normalizeCatalogSearchText(rawQuery)
            if (normalizedQuery.isEmpty()) {
                return null
            }
            // Backslash is escaped first so the backslashes added for % and _ are not doubled; a
            // normalized a_b becomes %a\_b%, using backslash as the escape character.
            val escapedQuery = normalizedQuery
                .replace("\\", "\\\\")
                .replace("%", "\\%")
                .replace("_", "\\_")
            return "%$escapedQuery%"
        }

        @Throws(IOException::class)
        internal fun extractRevisionFromStream(input: InputStream): String? {
            val buffer = ByteArray(2048)
            // Only the bytes returned by this single read, at most 2048, are searched, so the
            // revision key must appear within them.
            val bytesRead = input.read(buffer)
            if (bytesRead <= 0) {
                return null
            }
            val header = buffer.decodeToString(startIndex = 0, endIndex = bytesRead)
            // Returns null on an empty stream or when no revision key is found in the bytes read.
            return REVISION_REGEX.find(header)?.groupValues?.getOrNull(1)
        }
    }
}
