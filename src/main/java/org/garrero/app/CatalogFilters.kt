/*
 * Builds the catalog's activity and proximity filters. Activity text and amenity lists become a
 * set of ActivityFilter tags, which is encoded as a sorted pipe-wrapped string and later tested
 * with matchesAllActivities, so encoding must come before matching. The proximity helpers read
 * GeoJSON point coordinates, convert haversine metres to miles, step the search radius outward and
 * format the distance label for each row.
 */
package org.garrero.app

import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * Pure: extract a set of [ActivityFilter] tags from an area's
 * `activities` list (plus [brochureActivities]), `amenities` list, and
 * [trailUses]. Tag matching is case-insensitive substring matching on the
 * trimmed, non-empty entries so minor wording variations still match. The
 * function does NOT validate the activities/amenities names against any
 * allowlist.
 *
 * Pass `emptyList()` for [trailUses] when no trail uses are available.
 */
fun extractAreaActivityTags(
    activities: List<String>?,
    amenities: List<String>?,
    trailCount: Int,
    trailUses: List<String>,
    brochureActivities: List<String> = emptyList()
): Set<ActivityFilter> {
    // Using a set means several entries that hit the same keyword still add that tag only once.
    val out = mutableSetOf<ActivityFilter>()
    // Brochure activities are matched together with the area's own activities.
    val allActivityTexts = (activities.orEmpty() + brochureActivities).map { it.trim().lowercase(java.util.Locale.US) }.filter { it.isNotEmpty() }
    // Lowercasing with Locale.US keeps keyword matching the same on devices with other locales,
    // such as Turkish, where the default case mapping of "I" differs.
    val allAmenities = amenities.orEmpty().map { it.trim().lowercase(java.util.Locale.US) }.filter { it.isNotEmpty() }
    val allUses = trailUses.map { it.trim().lowercase(java.util.Locale.US) }.filter { it.isNotEmpty() }
    // An area supports hiking if its activities say so OR if it contains any trails.
    if (trailCount > 0 || allActivityTexts.any { "hiking" in it }) out.add(ActivityFilter.HIKING)
    // The only amenity that counts for fishing is the phrase "fishing dock", so an amenity
    // containing just "fishing" does not add the tag.
    if (allActivityTexts.any { "fishing" in it } || allAmenities.any { "fishing dock" in it }) out.add(ActivityFilter.FISHING)
    if (allActivityTexts.any { "camping" in it } || allAmenities.any { "camping" in it }) out.add(ActivityFilter.CAMPING)
    if (allActivityTexts.any { "hunting" in it || "managed hunt" in it }) out.add(ActivityFilter.HUNTING)
    // An amenity such as "Scenic Vista Point" lowercases to text containing "vista", so it adds
    // BIRD_WATCHING even when no activity mentions birds.
    if (allActivityTexts.any { "bird watching" in it || "wildlife viewing" in it }
        || allAmenities.any { "viewing platform" in it || "overlook" in it || "vista" in it }) out.add(ActivityFilter.BIRD_WATCHING)
    if (allActivityTexts.any { "biking" in it } || allUses.any { "biking" in it }) out.add(ActivityFilter.BIKING)
    if (allActivityTexts.any { "horseback" in it } || allUses.any { "horseback" in it }) out.add(ActivityFilter.HORSEBACK_RIDING)
    if (allActivityTexts.any { "shooting" in it } || allAmenities.any { "shooting range" in it }) out.add(ActivityFilter.SHOOTING_RANGE)
    return out
}

/**
 * Encode the activity-tag set as a delimiter-wrapped string of sorted tags so
 * a `|tag|` lookup can match a tag exactly regardless of the other tags
 * present.
 */
fun encodeActivityTags(tags: Set<ActivityFilter>): String =
    if (tags.isEmpty()) "" else "|" + tags.map { it.tag }.sorted().joinToString("|") + "|"

/**
 * An empty required set matches every area, including one with no tags. Because each tag in the
 * encoded string sits between pipes, searching for "|tag|" cannot match a tag that merely contains
 * another tag's text.
 */
fun matchesAllActivities(encodedTags: String, required: Set<ActivityFilter>): Boolean {
    if (required.isEmpty()) return true
    if (encodedTags.isEmpty()) return false
    return required.all { encodedTags.contains("|${it.tag}|") }
}

// Proximity filter: pure helpers.

/** Default proximity radius, in miles. */
const val DEFAULT_PROXIMITY_RADIUS_MILES = 25

/** Radius choices offered when proximity mode is on, in miles. */
val PROXIMITY_RADIUS_OPTIONS_MILES = listOf(10, 25, 50, 100)

/** Miles -> metres at the standard 1 mi = 1609.344 m precise conversion. */
internal const val METERS_PER_MILE_EXACT = 1609.344

/**
 * Minimum displacement (metres) the user must move relative to the last
 * coord used for proximity before the results are recomputed.
 */
const val PROXIMITY_RECOMPUTE_DISPLACEMENT_METERS = 100.0

/**
 * Auto-expand: given a current radius in miles (or null), return the next
 * wider radius to step to. Thresholds:
 *
 *   null -> 25   ;   10 -> 25     ;   25 -> 50     ;   50 -> 100     ; 100 -> null (give up)
 *
 * Pure: unit-testable without coroutines.
 */
fun nextExpandedRadiusMiles(currentRadiusMiles: Int?): Int? = when (currentRadiusMiles) {
    // Only the listed radii step outward. Any other value, such as 30 or 100, falls to else and
    // returns null.
    null, 10 -> 25
    25 -> 50
    50 -> 100
    else -> null
}

/**
 * Pull `[lon, lat]` out of a GeoJSON-style `{type: "Point", coordinates: [lon, lat]}`
 * object. Returns null on missing/malformed/out-of-range values rather than
 * crashing.
 */
fun extractPointCoordinates(location: JsonObject?): GeoPoint? {
    if (location == null) return null
    // The takeIf check rejects a type given as a number or boolean, so only the string "Point"
    // passes.
    val typeStr = (location["type"] as? JsonPrimitive)?.takeIf { it.isString }?.content
    if (typeStr != "Point") return null
    val coords = location["coordinates"] as? JsonArray ?: return null
    // Elements after the second, such as an altitude, are ignored.
    if (coords.size < 2) return null
    val lonPrim = coords[0] as? JsonPrimitive ?: return null
    val latPrim = coords[1] as? JsonPrimitive ?: return null
    // Quoted numbers are rejected here because doubleOrNull parses a primitive's text content and
    // would otherwise accept "12.5" given as a string.
    if (lonPrim.isString || latPrim.isString) return null
    val lon = lonPrim.doubleOrNull ?: return null
    val lat = latPrim.doubleOrNull ?: return null
    // The bounds are inclusive, so exactly ±180 longitude and ±90 latitude are accepted.
    if (lon < -180.0 || lon > 180.0 || lat < -90.0 || lat > 90.0) return null
    return GeoPoint(lon, lat)
}

/**
 * Haversine distance in miles between two lon/lat pairs.
 */
fun distanceMilesBetween(userLon: Double, userLat: Double, areaLon: Double, areaLat: Double): Double =
    haversineMeters(userLon, userLat, areaLon, areaLat) / METERS_PER_MILE_EXACT

/**
 * Format the per-row distance sub-label. Negative distances count as 0. Examples:
 *   distance = 0.04 mi  -> "Under 0.1 mi away"
 *   distance = 0.7  mi  -> "About 0.7 mi away"
 *   distance = 12.3 mi  -> "About 12 mi away"
 *   distance = 47.0 mi  -> "About 47 mi away"
 *
 * 1 dp below 10 mi; rounded integer from 10 mi up keeps the UI uncluttered.
 */
fun formatProximityDistanceLabel(miles: Double): String {
    // Clamping negatives to zero sends them to the "Under 0.1" branch.
    val safeMiles = if (miles < 0.0) 0.0 else miles
    return when {
        safeMiles < 0.1 -> "Under 0.1 mi away"
        // Locale.US keeps the decimal point a dot. A distance of 9.96 is still below 10 and
        // formats as "About 10.0 mi away", while exactly 10.0 gives "About 10 mi away".
        safeMiles < 10.0 -> "About %.1f mi away".format(java.util.Locale.US, safeMiles)
        else -> "About ${safeMiles.roundToInt()} mi away"
    }
}
