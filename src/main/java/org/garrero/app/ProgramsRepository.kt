/*
 * Keeps a locally stored programs release in step with a bundled or online manifest and snapshot,
 * and turns the stored rows back into a catalog for display. bootstrapIfEmpty and checkPublicFeed
 * both funnel into syncFromReleaseBytes. It parses the manifest, and only when the revision
 * differs does it fetch and validate the snapshot and replace every stored row in one dao call; a
 * matching revision only refreshes the freshness fields. Every failure returns
 * FailedPreservingExisting carrying the meta read before the attempt, with no dao write on those
 * paths, and cancellation is always rethrown instead of being reported as a failure. loadCatalog,
 * loadStored and loadPrograms read back what the sync wrote.
 */
package org.garrero.app

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

class ProgramsRepository(
    private val dao: ProgramsDao,
    private val loadAreaIndex: suspend () -> List<AreaIdName>,
) {
    /**
     * Seeds storage only when no meta row exists; a null manifest returns silently, and the sync
     * result is discarded, so a bundled release that fails validation simply leaves storage empty.
     */
    suspend fun bootstrapIfEmpty(
        nowEpochMs: Long,
        readManifest: () -> String?,
        readSnapshotBytes: suspend (ProgramsManifestV1) -> ByteArray,
    ) {
        if (dao.getMeta() != null) return
        val manifestJson = readManifest() ?: return
        syncFromReleaseBytes(
            manifestJson = manifestJson,
            readSnapshotBytes = readSnapshotBytes,
            nowEpochMs = nowEpochMs,
            sourceLabel = PROGRAMS_SOURCE_BUNDLED,
        )
    }

    /**
     * Returns null when not forced and no check is due; feed.manifest gets true when nothing is
     * stored yet. Only an IOException from the manifest fetch becomes a failure result here, and
     * other exceptions propagate to the caller.
     */
    suspend fun checkPublicFeed(
        feed: ProgramsFeedClient,
        nowEpochMs: Long,
        force: Boolean,
    ): ProgramsSyncResult? {
        val meta = dao.getMeta()
        if (!force && !isProgramsCheckDue(meta, nowEpochMs)) return null

        val manifestJson = try {
            feed.manifest(meta == null)
        } catch (error: IOException) {
            return ProgramsSyncResult.FailedPreservingExisting(meta, error.message.orEmpty())
        }
        // Checks for cancellation between the network fetch and the sync, so a cancelled check
        // does no parsing or writing.
        coroutineContext.ensureActive()
        return syncFromReleaseBytes(
            manifestJson = manifestJson,
            readSnapshotBytes = { manifest -> feed.snapshot(manifest) },
            nowEpochMs = nowEpochMs,
            sourceLabel = PROGRAMS_SOURCE_FEED,
        )
    }

    suspend fun syncFromReleaseBytes(
        manifestJson: String,
        readSnapshotBytes: suspend (ProgramsManifestV1) -> ByteArray,
        nowEpochMs: Long,
        sourceLabel: String,
    ): ProgramsSyncResult {
        val current = dao.getMeta()
        val manifest = try {
            ProgramsReleaseValidator.parseManifest(manifestJson)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            return ProgramsSyncResult.FailedPreservingExisting(current, error.message ?: "Invalid programs manifest.")
        }

        // An empty store or a new revision takes the full replace path; snapshot bytes are
        // requested only here, so an unchanged revision never reads a snapshot.
        if (current == null || current.revision != manifest.revision) {
            val snapshotBytes = try {
                readSnapshotBytes(manifest)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                return ProgramsSyncResult.FailedPreservingExisting(
                    current,
                    error.message ?: "Invalid programs snapshot.",
                )
            }
            // The raw manifest JSON is validated again together with the bytes, and the stored
            // meta is built from the validated manifest rather than from the one parsed above.
            val validated = try {
                ProgramsReleaseValidator.validateRelease(
                    manifestJson = manifestJson,
                    snapshotBytes = snapshotBytes,
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                return ProgramsSyncResult.FailedPreservingExisting(
                    current,
                    error.message ?: "Invalid programs snapshot.",
                )
            }
            val meta = ProgramsMetaEntity(
                revision = validated.manifest.revision,
                publishedAt = validated.manifest.publishedAt,
                verifiedAt = validated.manifest.verifiedAt,
                sha256 = validated.manifest.sha256,
                eventCount = validated.manifest.eventCount,
                lastCheckedAtEpochMs = nowEpochMs,
                sourceLabel = sourceLabel,
            )
            // Each parsed event is paired with its start epoch; the end epoch is looked up by id
            // and stays null for events missing from endEpochsByEventId.
            val events = validated.parsedEvents.map { (event, startAtEpochMs) ->
                ProgramEventEntity(
                    id = event.id,
                    sourceId = event.source.id,
                    sourceUrl = event.source.url,
                    sourceVerifiedAt = event.source.verifiedAt,
                    title = event.title,
                    startAt = event.startAt,
                    endAt = event.endAt,
                    startAtEpochMs = startAtEpochMs,
                    endAtEpochMs = validated.endEpochsByEventId[event.id],
                    timeZone = event.timeZone,
                    locationKind = event.location.kind,
                    locationName = event.location.name,
                    status = event.status,
                    registrationRequirement = event.registration.requirement,
                    registrationAvailability = event.registration.availability,
                    registrationUrl = event.registration.url,
                )
            }
            val areaLinks = validated.snapshot.eventAreaLinks.map { link ->
                ProgramEventAreaLinkEntity(link.eventId, link.areaId)
            }
            // Final cancellation check before the write; replacePrograms receives meta, events and
            // links in a single call, and lastCheckedAtEpochMs records this attempt's time.
            coroutineContext.ensureActive()
            dao.replacePrograms(meta, events, areaLinks)
            return ProgramsSyncResult.Updated(meta)
        }

        // Same revision: it must describe the same release, only the verification time may move forward.
        if (current.sha256 != manifest.sha256 ||
            current.eventCount != manifest.eventCount ||
            current.publishedAt != manifest.publishedAt
        ) {
            return ProgramsSyncResult.FailedPreservingExisting(
                current,
                "Existing Programs revision changed.",
            )
        }
        // An unparseable timestamp counts as Long.MIN_VALUE, so any parseable value beats an
        // unparseable one. If the stored value parses and the manifest's does not, the stored one
        // is kept; if neither parses, the >= picks the manifest's value.
        val currentVerifiedAt = parseIsoInstantEpochMs(current.verifiedAt) ?: Long.MIN_VALUE
        val nextVerifiedAt = parseIsoInstantEpochMs(manifest.verifiedAt) ?: Long.MIN_VALUE
        val verifiedAt = if (nextVerifiedAt >= currentVerifiedAt) {
            manifest.verifiedAt
        } else {
            current.verifiedAt
        }
        dao.updateFreshness(verifiedAt, nowEpochMs, sourceLabel)
        // Re-reads meta so the result carries the refreshed freshness fields, falling back to the
        // pre-update row if the read returns null.
        return ProgramsSyncResult.Unchanged(dao.getMeta() ?: current)
    }

    /**
     * Returns null when nothing is stored. Links to areas absent from areaNamesById are ignored
     * entirely, so they neither set an initial area nor appear in the per-event area lists.
     */
    suspend fun loadCatalog(areaNamesById: Map<String, String>): StoredProgramsCatalog? {
        val stored = dao.readStoredPrograms() ?: return null
        val (meta, events, linkEntities) = stored
        // putIfAbsent keeps the first known area per event in link order; linked sets drop
        // duplicate area ids while keeping insertion order.
        val initialAreaByEvent = LinkedHashMap<String, String>(linkEntities.size)
        val allAreaIdsByEvent = HashMap<String, MutableSet<String>>(linkEntities.size)
        for (link in linkEntities) {
            if (!areaNamesById.containsKey(link.areaId)) continue
            initialAreaByEvent.putIfAbsent(link.eventId, link.areaId)
            allAreaIdsByEvent.getOrPut(link.eventId) { linkedSetOf() }.add(link.areaId)
        }

        val programs = events
            .map { event ->
                val firstAreaId = if (event.locationKind == "onsite") initialAreaByEvent[event.id] else null
                ProgramListItem(
                    id = event.id,
                    title = event.title,
                    startAt = event.startAt,
                    endAt = event.endAt,
                    startAtEpochMs = event.startAtEpochMs,
                    endAtEpochMs = event.endAtEpochMs,
                    locationKind = event.locationKind,
                    locationName = event.locationName,
                    status = event.status,
                    registrationRequirement = event.registrationRequirement,
                    registrationAvailability = event.registrationAvailability,
                    sourceUrl = event.sourceUrl,
                    registrationUrl = event.registrationUrl,
                    verifiedAt = event.sourceVerifiedAt,
                    areaId = firstAreaId,
                    areaName = firstAreaId?.let(areaNamesById::get),
                )
            }
        // Restricts the per-event area lists to onsite events, so events of other kinds still
        // appear in programs but have no entry in allAreaIdsByEvent.
        val visibleEventIds = programs
            .filter { it.locationKind == "onsite" }
            .mapTo(HashSet()) { it.id }
        val linkedAreasByEvent = allAreaIdsByEvent
            .filterKeys(visibleEventIds::contains)
            .mapValues { (_, areas) -> areas.toList() }

        return StoredProgramsCatalog(
            meta = meta,
            items = programs,
            linkedAreasByEvent = linkedAreasByEvent,
            areaNamesById = areaNamesById,
        )
    }

    /**
     * Returns null when nothing is stored. The area names are read from the area index on every
     * call, so the links follow the catalog as it stands now.
     */
    suspend fun loadStored(): StoredProgramsCatalog? =
        loadCatalog(loadAreaIndex().associate { it.id to it.name })

    /**
     * Returns null when nothing is stored; otherwise the selection by time is left to the
     * catalog's activeAt.
     */
    suspend fun loadPrograms(
        areaNamesById: Map<String, String>,
        nowEpochMs: Long,
    ): LoadedProgramsState? = loadCatalog(areaNamesById)?.activeAt(nowEpochMs)
}
