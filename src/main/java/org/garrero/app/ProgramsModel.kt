package org.garrero.app

import java.net.URI
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

const val PROGRAMS_TIME_ZONE_ID: String = "America/Chicago"

/**
 * Age after which a program's verification timestamp counts as stale (seven days).
 */
const val PROGRAMS_STALE_THRESHOLD_MS: Long = 7L * 24 * 60 * 60 * 1000

/**
 * Upper bound on the delay before the Programs clock is recomputed.
 */
private const val PROGRAMS_CLOCK_REFRESH_CAP_MS: Long = 60L * 1000

private val ISO_INSTANT_REGEX = Regex(
    """^(\d{4})-(\d{2})-(\d{2})T(\d{2}):(\d{2}):(\d{2})(?:\.(\d{1,3})\d*)?(Z|([+-])(\d{2}):(\d{2}))$"""
)

/**
 * Program timestamps are absolute instants carried as ISO 8601 strings with
 * a UTC offset or Z designator. Local wall-clock strings without offsets are
 * rejected as malformed; blank, malformed or out-of-range values yield null.
 */
internal fun parseIsoInstantEpochMs(raw: String?): Long? {
    val value = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val match = ISO_INSTANT_REGEX.matchEntire(value) ?: return null
    return runCatching {
        val year = match.groupValues[1].toInt()
        val month = match.groupValues[2].toInt()
        val day = match.groupValues[3].toInt()
        val hour = match.groupValues[4].toInt()
        val minute = match.groupValues[5].toInt()
        val second = match.groupValues[6].toInt()
        val fractionMillis = match.groupValues[7].let { digits ->
            if (digits.isEmpty()) 0 else digits.padEnd(3, '0').take(3).toInt()
        }
        val offsetMs = when (match.groupValues[8]) {
            "Z" -> 0L
            else -> {
                val sign = if (match.groupValues[9] == "-") -1L else 1L
                val offsetHours = match.groupValues[10].toInt()
                val offsetMinutes = match.groupValues[11].toInt()
                require(offsetHours in 0..23 && offsetMinutes in 0..59)
                sign * (offsetHours * 60L + offsetMinutes) * 60_000L
            }
        }
        val utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US).apply {
            isLenient = false
            clear()
            set(year, month - 1, day, hour, minute, second)
            set(Calendar.MILLISECOND, fractionMillis)
        }
        utcCalendar.timeInMillis - offsetMs
    }.getOrNull()
}

/**
 * A program is upcoming while `scheduled` and still relevant: not yet
 * started when it has no end time, or not ended when it does.
 */
fun isProgramActiveAt(startEpochMs: Long, endEpochMs: Long?, status: String, nowEpochMs: Long): Boolean =
    status == "scheduled" && if (endEpochMs != null) {
        endEpochMs > nowEpochMs
    } else {
        startEpochMs >= nowEpochMs
    }

/**
 * Milliseconds until the next start or end boundary of an active program,
 * clamped to 1..PROGRAMS_CLOCK_REFRESH_CAP_MS; the cap when there is none.
 */
fun nextProgramsClockDelayMs(items: List<ProgramListItem>, nowEpochMs: Long): Long {
    val nextFlipMs = buildList {
        for (program in items) {
            if (!program.isActiveAt(nowEpochMs)) continue
            add(program.startAtEpochMs)
            add(program.endAtEpochMs ?: program.startAtEpochMs + 1)
        }
    }.filter { it > nowEpochMs }
        .minOrNull()

    return (nextFlipMs?.let { it - nowEpochMs } ?: PROGRAMS_CLOCK_REFRESH_CAP_MS)
        .coerceIn(1L, PROGRAMS_CLOCK_REFRESH_CAP_MS)
}

/**
 * A program is in progress when it is scheduled, start <= now, and its end
 * time is still in the future. Programs without an end time never are.
 */
fun isProgramInProgressAt(startEpochMs: Long, endEpochMs: Long?, status: String, nowEpochMs: Long): Boolean =
    status == "scheduled" && endEpochMs != null && startEpochMs <= nowEpochMs && nowEpochMs < endEpochMs

/**
 * Whether the verification timestamp is older than the stale threshold.
 * Returns false when the verification date is absent or unparseable.
 */
fun isProgramVerifiedStale(verifiedAtIso: String?, nowEpochMs: Long): Boolean {
    val verifiedMs = parseIsoInstantEpochMs(verifiedAtIso) ?: return false
    return nowEpochMs - verifiedMs > PROGRAMS_STALE_THRESHOLD_MS
}

/**
 * Normalizes an HTTPS URL for equality: lowercases scheme and host, drops
 * the default HTTPS port, trailing slashes on the path and the fragment.
 * Falls back to the trimmed input when it cannot be parsed.
 */
private fun canonicalHttpsUrlForEquality(url: String): String =
    runCatching {
        val uri = URI(url.trim())
        val scheme = uri.scheme?.lowercase(Locale.US).orEmpty()
        val host = uri.host?.lowercase(Locale.US).orEmpty()
        val port = if (uri.port > 0 && uri.port != 443) ":${uri.port}" else ""
        val rawPath = uri.rawPath.orEmpty()
        val path = if (rawPath.length > 1) rawPath.trimEnd('/') else rawPath
        val query = uri.rawQuery?.let { "?$it" }.orEmpty()

        scheme + "://" + host + port + path + query
    }.getOrDefault(url.trim())

/**
 * Whether an official program listing has its own distinct registration
 * page worth offering alongside the listing link:
 *  - false when the requirement is `notRequired`;
 *  - false when the source or registration URL does not pass
 *    `validatedHttpsUrl`;
 *  - false when both URLs are equal after normalization.
 */
fun hasDistinctRegistrationUrl(sourceUrl: String, registrationUrl: String?, requirement: String): Boolean {
    if (requirement == "notRequired") return false
    val source = validatedHttpsUrl(sourceUrl)?.let(::canonicalHttpsUrlForEquality) ?: return false
    val registration = validatedHttpsUrl(registrationUrl)?.let(::canonicalHttpsUrlForEquality) ?: return false
    return source != registration
}

private val CHICAGO_TIME_ZONE: TimeZone get() = TimeZone.getTimeZone(PROGRAMS_TIME_ZONE_ID)

private fun chicagoCalendar(epochMs: Long): Calendar =
    Calendar.getInstance(CHICAGO_TIME_ZONE, Locale.US).apply { timeInMillis = epochMs }

private fun isSameChicagoDay(aEpochMs: Long, bEpochMs: Long): Boolean {
    val a = chicagoCalendar(aEpochMs)
    val b = chicagoCalendar(bEpochMs)
    return a.get(Calendar.ERA) == b.get(Calendar.ERA) &&
        a.get(Calendar.YEAR) == b.get(Calendar.YEAR) &&
        a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
}

private fun formatChicagoShortDayDate(epochMs: Long, nowYear: Int): String {
    val year = chicagoCalendar(epochMs).get(Calendar.YEAR)
    val pattern = if (year != nowYear) "EEE, MMM d, yyyy" else "EEE, MMM d"
    return SimpleDateFormat(pattern, Locale.US).apply { timeZone = CHICAGO_TIME_ZONE }.format(Date(epochMs))
}

private fun formatChicagoClock(epochMs: Long, includeAmPm: Boolean): String {
    val minutes = chicagoCalendar(epochMs).get(Calendar.MINUTE)
    val pattern = when {
        minutes != 0 && includeAmPm -> "h:mm a"
        minutes != 0 -> "h:mm"
        includeAmPm -> "h a"
        else -> "h"
    }
    return SimpleDateFormat(pattern, Locale.US).apply { timeZone = CHICAGO_TIME_ZONE }.format(Date(epochMs))
}

private fun formatChicagoTimeRange(startEpochMs: Long, endEpochMs: Long): String {
    val startAmPm = chicagoCalendar(startEpochMs).get(Calendar.AM_PM)
    val endAmPm = chicagoCalendar(endEpochMs).get(Calendar.AM_PM)
    val startNeedsAmPm = startAmPm != endAmPm
    return "${formatChicagoClock(startEpochMs, startNeedsAmPm)}–${formatChicagoClock(endEpochMs, true)}"
}

/**
 * Central-time date/time copy for a program row. Same-day rows compress to
 * "Today | ..." / "Sat, Jun 6 | ...". Multi-day rows do not pretend one time
 * is repeated every day: in-progress rows anchor on the real start instant;
 * other rows show explicit start and end dates/times.
 */
fun formatProgramDateTime(
    startEpochMs: Long,
    endEpochMs: Long?,
    nowEpochMs: Long,
    inProgress: Boolean = false,
): String {
    val currentYear = chicagoCalendar(nowEpochMs).get(Calendar.YEAR)
    if (endEpochMs == null || isSameChicagoDay(startEpochMs, endEpochMs)) {
        val dayLabel = if (inProgress && endEpochMs != null && isSameChicagoDay(startEpochMs, nowEpochMs)) {
            "Today"
        } else {
            formatChicagoShortDayDate(startEpochMs, currentYear)
        }
        val timeLabel = endEpochMs?.let { formatChicagoTimeRange(startEpochMs, it) }
            ?: "Starts ${formatChicagoClock(startEpochMs, true)}"
        return "$dayLabel | $timeLabel"
    }

    val start = formatChicagoShortDayDate(startEpochMs, currentYear)
    val end = formatChicagoShortDayDate(endEpochMs, currentYear)
    val endTime = formatChicagoClock(endEpochMs, true)
    return if (inProgress) {
        "Started $start \u00b7 Ends $end, $endTime"
    } else {
        "${formatChicagoShortDayDate(startEpochMs, currentYear)}, ${formatChicagoClock(startEpochMs, true)} – " +
            "$end, $endTime"
    }
}

private fun startOfChicagoDayMs(epochMs: Long): Long {
    val calendar = Calendar.getInstance(CHICAGO_TIME_ZONE, Locale.US).apply { timeInMillis = epochMs }
    calendar.set(Calendar.HOUR_OF_DAY, 0)
    calendar.set(Calendar.MINUTE, 0)
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MILLISECOND, 0)
    return calendar.timeInMillis
}

/**
 * Week window in Chicago display time: from today's midnight to the
 * midnight eight days later (exclusive end).
 */
fun computeCentralWeekBounds(nowEpochMs: Long): Pair<Long, Long> {
    val todayStart = startOfChicagoDayMs(nowEpochMs)
    val weekEnd = Calendar.getInstance(CHICAGO_TIME_ZONE, Locale.US).apply {
        timeInMillis = todayStart
        add(Calendar.DAY_OF_YEAR, 8)
    }.timeInMillis
    return todayStart to weekEnd
}

/**
 * Saturday–Sunday weekend window. If today is Saturday or Sunday the weekend
 * already started; otherwise it is the coming Saturday plus Sunday.
 */
fun computeCentralWeekendBounds(nowEpochMs: Long): Pair<Long, Long> {
    val todayStart = startOfChicagoDayMs(nowEpochMs)
    val dayOfWeek = chicagoCalendar(todayStart).get(Calendar.DAY_OF_WEEK)
    val saturdayStart = when (dayOfWeek) {
        Calendar.SATURDAY -> todayStart
        Calendar.SUNDAY -> Calendar.getInstance(CHICAGO_TIME_ZONE, Locale.US).apply {
            timeInMillis = todayStart
            add(Calendar.DAY_OF_YEAR, -1)
        }.timeInMillis
        else -> Calendar.getInstance(CHICAGO_TIME_ZONE, Locale.US).apply {
            timeInMillis = todayStart
            add(Calendar.DAY_OF_YEAR, Calendar.SATURDAY - dayOfWeek)
        }.timeInMillis
    }
    val mondayStart = Calendar.getInstance(CHICAGO_TIME_ZONE, Locale.US).apply {
        timeInMillis = saturdayStart
        add(Calendar.DAY_OF_YEAR, 2)
    }.timeInMillis
    // On Sunday the window starts at today's midnight rather than Saturday's.
    val windowStart = if (dayOfWeek == Calendar.SUNDAY) todayStart else saturdayStart
    return windowStart to mondayStart
}

/**
 * Distance in miles from the fix to every area that has a point; areas
 * without a point are left out.
 */
fun programAreaDistances(areas: Map<String, ProgramAreaLocation>, fix: UserFix): Map<String, Double> =
    buildMap {
        for ((id, area) in areas) {
            val point = area.point ?: continue
            put(id, distanceMilesBetween(fix.lon, fix.lat, point.lon, point.lat))
        }
    }

/**
 * Search key → filter → sort for the Programs list: keeps active programs
 * that overlap the date window and match the location, registration, radius
 * and query filters, then sorts by start time, lowercase title and id.
 */
fun filterAndSortPrograms(
    items: List<ProgramListItem>,
    query: String,
    filters: ProgramsFilterState,
    nowEpochMs: Long,
    /** areaId -> area location; supplies the county text for search. */
    areas: Map<String, ProgramAreaLocation> = emptyMap(),
    /** areaId -> distance from the current fix; the radius filter is ignored when null. */
    distancesByArea: Map<String, Double>? = null,
): List<ProgramListItem> {
    val queryTokens = normalizeCatalogSearchText(query).split(' ').filter { it.isNotEmpty() }
    val (windowStart, windowEnd) = when (filters.dateWindow) {
        ProgramDateWindow.ALL -> Long.MIN_VALUE to Long.MAX_VALUE
        ProgramDateWindow.THIS_WEEK -> computeCentralWeekBounds(nowEpochMs)
        ProgramDateWindow.THIS_WEEKEND -> computeCentralWeekendBounds(nowEpochMs)
    }

    return items
        .asSequence()
        .filter { it.isActiveAt(nowEpochMs) }
        .filter { program ->
            when (filters.dateWindow) {
                ProgramDateWindow.ALL -> true
                ProgramDateWindow.THIS_WEEK, ProgramDateWindow.THIS_WEEKEND -> {
                    val programEnd = program.endAtEpochMs ?: program.startAtEpochMs
                    program.startAtEpochMs < windowEnd && programEnd >= windowStart
                }
            }
        }
        .filter { program ->
            when (filters.location) {
                ProgramLocationFilter.ALL -> true
                ProgramLocationFilter.IN_PERSON -> program.locationKind == "onsite"
                ProgramLocationFilter.ONLINE -> program.locationKind == "online"
            }
        }
        .filter { program ->
            !filters.noRegistrationRequiredOnly ||
                program.registrationRequirement == "notRequired"
        }
        .filter { program ->
            val radius = filters.radiusMiles
            if (radius == null) {
                true
            } else {
                // Without distances the radius is ignored. With them, only
                // on-site programs whose area lies within the radius remain.
                when {
                    distancesByArea == null -> true
                    program.locationKind != "onsite" -> false
                    else -> {
                        val areaId = program.areaId
                        val distance = areaId?.let { distancesByArea[it] }
                        distance != null && distance <= radius
                    }
                }
            }
        }
        .filter { program ->
            if (queryTokens.isEmpty()) {
                true
            } else {
                val visibleText = normalizeCatalogSearchText(
                    listOfNotNull(program.title, program.locationName, program.areaName).joinToString(" "),
                )
                val countyText = program.areaId
                    ?.takeIf { program.locationKind == "onsite" }
                    ?.let { areas[it] }
                    ?.countySearch
                queryTokens.all { token -> visibleText.contains(token) || countyText?.contains(token) == true }
            }
        }
        .sortedWith(compareBy({ it.startAtEpochMs }, { it.title.lowercase(Locale.US) }, { it.id }))
        .toList()
}
