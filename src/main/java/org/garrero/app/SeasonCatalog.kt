/*
 * Models a serializable, versioned catalog of season records with optional extra data, and reads
 * one with the lenient seasonJson that the season and area-rules files share. Season dates are
 * yyyy-MM-dd Missouri calendar days, shown in the device locale.
 */
package org.garrero.app

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * Fields with null defaults may be missing when decoding; areas, trails and events stay raw JSON.
 */
@Serializable
data class SeasonCatalog(
    val schemaVersion: Int,
    val seasons: List<SeasonRecord>,
    val revision: String? = null,
    val publishedAt: String? = null,
    val areas: List<JsonElement>? = null,
    val trails: List<JsonElement>? = null,
    val events: List<JsonElement>? = null
)

/**
 * Unknown JSON keys are ignored, so extra fields in the catalog do not fail decoding.
 */
internal val seasonJson = Json { ignoreUnknownKeys = true }

internal fun readSeasonCatalog(text: String): List<SeasonRecord> {
    val catalog = seasonJson.decodeFromString(SeasonCatalog.serializer(), text)
    // Any schemaVersion other than 1 makes require throw IllegalArgumentException, as do JSON
    // errors from the decode above, so callers must handle failure.
    require(catalog.schemaVersion == 1)
    return catalog.seasons
}

/**
 * The epoch milliseconds are formatted in the Central time zone, so "today" follows the Missouri
 * calendar day: at 03:00 UTC the result is still the previous date.
 */
internal fun currentMissouriDate(now: Long): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("America/Chicago") }.format(Date(now))

internal fun formatSeasonDate(date: String): String {
    val utc = TimeZone.getTimeZone("UTC")
    // Strict parsing rejects impossible dates such as "2024-02-30", which are then returned
    // unchanged. Parsing and formatting both use UTC so that midnight never shifts to another day.
    val parser = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = utc; isLenient = false }
    val parsed = runCatching { parser.parse(date) }.getOrNull() ?: return date
    // The output follows the device locale, for example "Mar 1, 2025" in a US locale.
    return SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).apply { timeZone = utc }.format(parsed)
}

/** The Missouri calendar date of an ISO instant, as listings show it; null when it does not parse. */
internal fun listingDate(isoInstant: String?): String? =
    parseIsoInstantEpochMs(isoInstant)?.let { formatSeasonDate(currentMissouriDate(it)) }
