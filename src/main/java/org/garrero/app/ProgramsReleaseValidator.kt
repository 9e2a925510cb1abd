/*
 * Checks a programs release, a small manifest plus a snapshot file, and throws on the first rule
 * it breaks. parseManifest decodes the manifest and checks its format fields. validateRelease
 * reuses it, hashes the raw snapshot bytes against the manifest digest, and only then decodes the
 * snapshot. It then checks every event and every event-area link. The result carries each event's
 * parsed start time and a map of end times, so later code need not parse the timestamps again.
 */
package org.garrero.app

import java.security.MessageDigest
import kotlinx.serialization.json.Json

object ProgramsReleaseValidator {
    /**
     * Unknown JSON keys are skipped, so extra fields in either file do not fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val REVISION_PATTERN = Regex("""^mdc-programs-[a-f0-9]{24}$""")
    private val PAYLOAD_PATH_PATTERN = Regex("""^snapshots/mdc-programs-[a-f0-9]{24}\.json$""")
    private val SHA256_PATTERN = Regex("""^[a-f0-9]{64}$""")
    /**
     * Accepts a positive event number with no leading zero, optionally followed by a compact UTC
     * session stamp, as in mdc-event:42:session:20240101T090000Z.
     */
    private val EVENT_ID_PATTERN = Regex("""^mdc-event:[1-9][0-9]*(:session:[0-9]{8}T[0-9]{6}Z)?$""")
    private val AREA_ID_PATTERN = Regex("""^mdc-area:[0-9]+$""")
    private val VALID_LOCATION_KINDS = setOf("onsite", "online", "unknown")
    private val VALID_STATUSES = setOf("scheduled", "cancelled", "unknown")
    private val VALID_REG_REQUIREMENTS = setOf("required", "notRequired", "unknown")
    private val VALID_REG_AVAILABILITIES = setOf("open", "full", "closed", "unknown")

    fun parseManifest(manifestJson: String): ProgramsManifestV1 {
        val manifest = json.decodeFromString<ProgramsManifestV1>(manifestJson)
        require(manifest.schemaVersion == 1) { "Unsupported programs manifest schemaVersion." }
        require(manifest.revision.matches(REVISION_PATTERN)) { "Invalid programs revision." }
        require(manifest.payloadPath.matches(PAYLOAD_PATH_PATTERN)) { "Invalid programs payloadPath." }
        // Besides matching the pattern, the path must name this exact revision, so a manifest
        // cannot point at another revision's snapshot.
        require(manifest.payloadPath == "snapshots/${manifest.revision}.json") { "Programs payloadPath does not match manifest revision." }
        require(manifest.sha256.matches(SHA256_PATTERN)) { "Invalid programs sha256." }
        require(manifest.eventCount >= 0) { "Negative eventCount." }
        // A null from the timestamp parser counts as an invalid time here and in the event checks
        // below.
        requireNotNull(parseIsoInstantEpochMs(manifest.publishedAt)) { "Invalid publishedAt." }
        requireNotNull(parseIsoInstantEpochMs(manifest.verifiedAt)) { "Invalid verifiedAt." }
        return manifest
    }

    fun validateRelease(manifestJson: String, snapshotBytes: ByteArray): ValidatedProgramsRelease {
        val manifest = parseManifest(manifestJson)
        val sha256 = sha256Hex(snapshotBytes)
        // The digest is taken over the exact bytes before any decoding, so a single changed byte
        // fails here.
        require(sha256 == manifest.sha256) { "Programs snapshot SHA-256 mismatch." }

        val snapshot = json.decodeFromString<ProgramsSnapshotV1>(snapshotBytes.decodeToString())
        require(snapshot.schemaVersion == 1) { "Unsupported programs snapshot schemaVersion." }
        require(snapshot.revision == manifest.revision) { "Snapshot revision mismatch." }
        require(snapshot.publishedAt == manifest.publishedAt) { "Snapshot publishedAt mismatch." }
        // The manifest's eventCount must equal the real list length, so a count of 0 is allowed
        // only with an empty events list.
        require(snapshot.events.size == manifest.eventCount) { "Snapshot eventCount mismatch." }

        val eventIds = HashSet<String>(snapshot.events.size)
        val parsedEvents = ArrayList<Pair<ProgramEvent, Long>>(snapshot.events.size)
        // Values may be null, because endAt is optional; each event ID is still stored as a key.
        val endEpochsByEventId = HashMap<String, Long?>(snapshot.events.size)

        for (event in snapshot.events) {
            require(event.id.isNotBlank() && event.id.matches(EVENT_ID_PATTERN)) { "Invalid event ID: ${event.id}" }
            // HashSet.add returns false for an ID already seen, which turns a repeat into a
            // failure.
            require(eventIds.add(event.id)) { "Duplicate event ID: ${event.id}" }
            
            require(event.title.isNotBlank()) { "Blank event title for ${event.id}" }
            require(event.timeZone == PROGRAMS_TIME_ZONE_ID) { "Unsupported timeZone for ${event.id}: ${event.timeZone}" }
            require(validatedHttpsUrl(event.source.url) != null) { "Invalid source URL for ${event.id}" }
            requireNotNull(parseIsoInstantEpochMs(event.source.verifiedAt)) { "Invalid source verifiedAt for ${event.id}" }

            val start = requireNotNull(parseIsoInstantEpochMs(event.startAt)) { "Invalid startAt for ${event.id}" }
            // endAt may be absent, but if it is present it must parse. An end equal to the start
            // passes the next check.
            val end = event.endAt?.let { requireNotNull(parseIsoInstantEpochMs(it)) { "Invalid endAt for ${event.id}" } }
            require(end == null || end >= start) { "Event endAt precedes startAt for ${event.id}" }

            require(event.location.kind in VALID_LOCATION_KINDS) { "Invalid location.kind for ${event.id}" }
            if (event.location.kind == "onsite") {
                require(!event.location.name.isNullOrBlank()) { "Onsite event ${event.id} is missing location name." }
            }

            require(event.status in VALID_STATUSES) { "Invalid status for ${event.id}" }
            require(event.registration.requirement in VALID_REG_REQUIREMENTS) { "Invalid registration requirement for ${event.id}" }
            require(event.registration.availability in VALID_REG_AVAILABILITIES) { "Invalid registration availability for ${event.id}" }
            event.registration.url?.let { require(validatedHttpsUrl(it) != null) { "Invalid registration URL for ${event.id}" } }

            // The start is kept in epoch milliseconds next to its event, in snapshot order.
            parsedEvents.add(event to start)
            endEpochsByEventId[event.id] = end
        }

        val linkPairs = HashSet<Pair<String, String>>(snapshot.eventAreaLinks.size)
        for (link in snapshot.eventAreaLinks) {
            // Links are checked only after every event is in eventIds, so a link's place in the
            // list does not matter.
            require(link.eventId in eventIds) { "Orphan eventAreaLink eventId: ${link.eventId}" }
            require(link.areaId.matches(AREA_ID_PATTERN)) { "Invalid eventAreaLink areaId: ${link.areaId}" }
            // One event may link to several areas, but the same event-area pair may appear only
            // once.
            require(linkPairs.add(link.eventId to link.areaId)) { "Duplicate eventAreaLink for ${link.eventId}"}
        }

        return ValidatedProgramsRelease(
            manifest,
            snapshot,
            parsedEvents,
            endEpochsByEventId
        )
    }

    internal fun sha256Hex(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        val sb = StringBuilder(digest.size * 2)
        for (b in digest) {
            // toInt sign-extends, so the mask keeps only the high nibble. For byte 0xAB, which is
            // -85, this yields "a", and the next line yields "b". The output is lowercase, so it
            // can match SHA256_PATTERN and the manifest digest.
            sb.append(((b.toInt() ushr 4) and 0xf).toString(16))
            sb.append((b.toInt() and 0xf).toString(16))
        }
        return sb.toString()
    }
}
