/*
 * Checks a published season snapshot against its manifest before its rows are used. validate
 * checks the manifest's own fields, and readSnapshot checks a snapshot string's byte size and
 * SHA-256 digest, decodes it as a SeasonCatalog and checks every season row. readSnapshot does not
 * call validate itself. Any failed check throws.
 */
package org.garrero.app

import java.net.URI
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.Serializable

@Serializable
data class SeasonManifest(
    val schemaVersion: Int,
    val catalogSchemaVersion: Int,
    val revision: String,
    val publishedAt: String,
    val verifiedAt: String,
    val payloadPath: String,
    val sha256: String,
    val byteSize: Int,
    val seasonCount: Int,
) {
    fun validate() {
        require(schemaVersion == 1 && catalogSchemaVersion == 1)
        // The payload path follows from the revision: revision X must name snapshots/X.json.
        require(REVISION.matches(revision) && payloadPath == "snapshots/$revision.json")
        require(CHECKSUM.matches(sha256) && byteSize in 1..MAX_SNAPSHOT_BYTES && seasonCount >= 2)
        // requireNotNull turns an unparseable timestamp (a null result) into a failure.
        val published = requireNotNull(parseIsoInstantEpochMs(publishedAt))
        val verified = requireNotNull(parseIsoInstantEpochMs(verifiedAt))
        require(verified >= published)
    }

    fun readSnapshot(snapshot: String): List<SeasonRecord> {
        // Size is counted in UTF-8 bytes, not characters, so a two-byte character counts twice.
        require(
            snapshot.toByteArray().size == byteSize &&
                ProgramsReleaseValidator.sha256Hex(snapshot.toByteArray()) == sha256,
        )
        val catalog = seasonJson.decodeFromString(SeasonCatalog.serializer(), snapshot)
        require(
            catalog.schemaVersion == catalogSchemaVersion &&
                catalog.revision == revision &&
                catalog.publishedAt == publishedAt,
        )
        // A season snapshot carries no areas, trails or events.
        require(catalog.areas?.isEmpty() == true && catalog.trails?.isEmpty() == true && catalog.events?.isEmpty() == true)
        val rows = catalog.seasons
        // Ids must be unique: the id set has as many entries as there are rows.
        require(rows.size == seasonCount && rows.map(SeasonRecord::id).toSet().size == rows.size)
        // Both kinds must appear and no other kind is allowed, which is why seasonCount must be at
        // least 2.
        require(rows.map(SeasonRecord::kind).toSet() == setOf("hunting", "fishing"))
        // Non-lenient parsing rejects an impossible date such as month 13 instead of rolling it
        // over.
        val dates = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            isLenient = false
            timeZone = TimeZone.getTimeZone("UTC")
        }
        rows.forEach { season ->
            require(season.id.isNotBlank() && season.title.isNotBlank())
            val uri = URI.create(season.source.url)
            require(
                uri.scheme == "https" && uri.rawAuthority == "mdc.mo.gov" &&
                    uri.rawQuery == null,
            )
            require(parseIsoInstantEpochMs(season.source.verifiedAt) != null)
            val (kind, start, end, year) = season.window
            // Bounded windows need two valid dates with start not after end. The dates are
            // compared as strings, which follows date order for zero-padded yyyy-MM-dd text.
            when (kind) {
                "yearRound" -> require(
                    start == null && end == null &&
                        (year == null || year in 1..9999),
                )
                // At most one known, valid date and no year.
                "unknown" -> require(
                    !(start != null && end != null) &&
                        (start == null || validDate(dates, start)) &&
                        (end == null || validDate(dates, end)) &&
                        year == null,
                )
                "bounded" -> require(
                    validDate(dates, start) && validDate(dates, end) &&
                        start!! <= end!! && year == null,
                )
                else -> error("Invalid season window.")
            }
            // Every scope kind except statewide and unknown needs a non-blank label.
            require(
                season.scope.kind in setOf("statewide", "unknown", "area", "region", "water", "zone") &&
                    (season.scope.kind in setOf("statewide", "unknown") || !season.scope.label.isNullOrBlank()),
            )
        }
        return rows
    }

    /**
     * Parsing with a ParsePosition returns null instead of throwing and ignores trailing text, so
     * DATE must check the full shape.
     */
    private fun validDate(dates: SimpleDateFormat, value: String?) =
        value != null && DATE.matches(value) && dates.parse(value, ParsePosition(0)) != null
}
