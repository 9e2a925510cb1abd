/*
 * Checks an area-rules manifest and then the snapshot JSON it describes. validate covers only the
 * manifest's own fields. readSnapshot first matches the raw bytes against byteSize and sha256,
 * then decodes them and checks each season entry. Any failed check throws instead of returning
 * partial data.
 */
package org.garrero.app

import java.net.URI
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString

/**
 * Summary of an area-rules snapshot.
 *
 * The manifest pins the byte size and a SHA-256 digest for the exact JSON
 * bytes being read, along with the revision and publication metadata the
 * snapshot must carry.
 */
@Serializable
data class AreaRulesManifest(
    val schemaVersion: Int,
    val revision: String,
    val publishedAt: String,
    val verifiedAt: String,
    val payloadPath: String,
    val sha256: String,
    val byteSize: Int,
    val seasonCount: Int,
) {
    fun validate() {
        require(schemaVersion == 1)
        require(areaRulesRevision.matches(revision))
        // The path is derived from the revision, so revision "r1" must give "snapshots/r1.json".
        require(payloadPath == "snapshots/$revision.json")
        require(areaRulesChecksum.matches(sha256))
        require(byteSize in 1..MAX_AREA_RULES_BYTES)
        require(seasonCount >= 0)
        val verified = requireNotNull(parseIsoInstantEpochMs(verifiedAt))
        val published = requireNotNull(parseIsoInstantEpochMs(publishedAt))
        // Both timestamps are compared as epoch milliseconds, so verification may equal
        // publication but never precede it.
        require(verified >= published)
    }

    /** Verifies the payload described by this manifest and validates its area references. */
    fun readSnapshot(snapshot: String): List<SeasonAreaMatch> {
        val bytes = snapshot.toByteArray(Charsets.UTF_8)
        // The size is counted in UTF-8 bytes, not characters, and is checked before decoding, so
        // altered text is never parsed.
        require(bytes.size == byteSize && ProgramsReleaseValidator.sha256Hex(bytes) == sha256)

        val catalog = seasonJson.decodeFromString<SeasonAreaMatchCatalog>(snapshot)
        require(
            catalog.schemaVersion == schemaVersion &&
                catalog.revision == revision &&
                catalog.publishedAt == publishedAt,
        )
        // Counting distinct ids as well means a duplicate seasonId fails even when the list length
        // is right.
        require(
            catalog.seasons.size == seasonCount &&
                catalog.seasons.map { it.seasonId }.toSet().size == seasonCount,
        )

        // Non-lenient parsing rejects dates that fit the pattern but don't exist, such as
        // "2024-02-30".
        val dateParser = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            isLenient = false
            timeZone = TimeZone.getTimeZone("UTC")
        }
        // The ParsePosition overload returns null on failure instead of throwing.
        fun validDate(value: String) =
            localDatePattern.matches(value) &&
                dateParser.parse(value, ParsePosition(0)) != null

        catalog.seasons.forEach { match ->
            require(
                match.seasonId.isNotBlank() &&
                    match.speciesId.isNotBlank() &&
                    match.methodId.isNotBlank(),
            )
            // Plain string comparison orders correctly because yyyy-MM-dd is fixed-width and
            // zero-padded.
            require(
                validDate(match.startDate) &&
                    validDate(match.endDate) &&
                    match.startDate <= match.endDate,
            )
            require(validDate(match.verifiedAt))
            require(match.areaIds.isNotEmpty() && match.areaIds.all { it.matches(areaIdPattern) })
            val source = URI.create(match.sourceUrl)
            // The authority must match exactly, so a port, user-info or subdomain fails.
            require(source.scheme == "https" && source.rawAuthority == "mdc.mo.gov")
        }
        return catalog.seasons
    }
}
