/*
 * Turns a device location fix into map geometry, display text and accessibility announcements.
 * Distances use a spherical-Earth haversine, and polygon vertices come from the same sphere's
 * destination formula, so the drawn accuracy circle and heading cone agree with measured
 * distances. Heading data runs through normalizeHeadingDegrees, smoothHeadingDegrees and
 * resolveEffectiveHeadingDegrees. It then passes to computeHeadingConeLengthMeters for map scale
 * and to buildHeadingConeFeatureCollectionJson for the wedge. buildActiveGpsState sets the
 * far-from-area miles and the weak flag that the private category() later reads. The follow-mode
 * and TalkBack helpers read those values. Every function is stateless and returns a fresh value or
 * JSON string.
 */
package org.garrero.app

import java.util.Locale
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Mean Earth radius shared by the haversine and destination formulas, so measured distances and
 * generated polygons use one sphere.
 */
private const val EARTH_RADIUS_METERS = 6_371_000.0
/**
 * International mile in meters; meter distances are divided by this to get miles.
 */
private const val METERS_PER_MILE = 1_609.344
private const val FEET_PER_METER = 3.28084

/** Half-width of the heading-cone wedge drawn on the map (degrees). */
private const val HEADING_CONE_HALF_ANGLE_DEG = 28.0

/** Pixel length the heading cone is drawn at at any zoom (dp). */
private const val HEADING_CONE_TARGET_DP = 42f

/** Hard clamps on the cone's resolved ground length (meters). */
private const val HEADING_CONE_MIN_METERS = 18.0

/** Hard clamps on the cone's resolved ground length (meters). */
private const val HEADING_CONE_MAX_METERS = 1200.0

/** Default cone length used before resolution from screen-density is possible (meters). */
internal const val HEADING_CONE_DEFAULT_METERS = 36.0

/** GPS accuracy worse than this (meters) is treated as a weak signal. */
const val WEAK_SIGNAL_THRESHOLD_METERS = 50f

/** Areas within this radius (meters) of the device skip the distance banner. */
const val NEAR_AREA_BUFFER_METERS = 1000.0

/**
 * Haversine great-circle distance in meters.
 */
fun haversineMeters(lon1: Double, lat1: Double, lon2: Double, lat2: Double): Double {
    // Angles go to radians because kotlin.math trig works in radians; a is the squared half-chord
    // between the two points.
    val phi1 = Math.toRadians(lat1)
    val phi2 = Math.toRadians(lat2)
    val deltaPhi = phi2 - phi1
    val deltaLambda = Math.toRadians(lon2 - lon1)
    val a =
        sin(deltaPhi / 2).pow(2) +
            cos(phi1) * cos(phi2) * sin(deltaLambda / 2).pow(2)
    // Rounding can push a slightly above 1 for near-antipodal points, which would make asin return
    // NaN. Example: two equator points 1° of longitude apart give a ≈ 7.6e-5, c ≈ 0.01745 rad,
    // about 111.2 km.
    val c = 2 * asin(sqrt(a.coerceIn(0.0, 1.0)))
    return EARTH_RADIUS_METERS * c
}

/**
 * Distance from [point] to the nearest edge of [bounds] in meters; 0 if inside.
 */
fun distanceToBoundsMeters(point: GeoPoint, bounds: GeoBounds): Double {
    // The ranges are inclusive, so a point exactly on an edge counts as inside and yields 0.
    val insideLon = point.lon in bounds.minLon..bounds.maxLon
    val insideLat = point.lat in bounds.minLat..bounds.maxLat
    if (insideLon && insideLat) return 0.0

    // Clamping each coordinate on its own gives the box point nearest in lon/lat terms. A point
    // west and north of the box maps to the northwest corner, and the haversine to that point is
    // returned.
    val nearestLon = point.lon.coerceIn(bounds.minLon, bounds.maxLon)
    val nearestLat = point.lat.coerceIn(bounds.minLat, bounds.maxLat)
    return haversineMeters(point.lon, point.lat, nearestLon, nearestLat)
}

/**
 * False when bounds are null. Otherwise true within 1000 m of the box, inclusive.
 */
fun isNearArea(fix: UserFix, areaBounds: GeoBounds?): Boolean {
    val bounds = areaBounds ?: return false
    val distance = distanceToBoundsMeters(GeoPoint(fix.lon, fix.lat), bounds)
    return distance <= NEAR_AREA_BUFFER_METERS
}

/**
 * Distance in miles when the fix is far from [areaBounds]; null when near or no bounds.
 */
fun distanceFromAreaMilesIfFar(fix: UserFix, areaBounds: GeoBounds?): Double? {
    // Uses the same inclusive 1000 m cut as isNearArea, so with bounds present a fix either counts
    // as near or gets a mile value. Example: 1609.344 m out gives 1.0, and exactly 1000 m gives
    // null.
    val bounds = areaBounds ?: return null
    val distanceMeters = distanceToBoundsMeters(GeoPoint(fix.lon, fix.lat), bounds)
    if (distanceMeters <= NEAR_AREA_BUFFER_METERS) return null
    return distanceMeters / METERS_PER_MILE
}

/** Builds [GpsUiState.Active] with the far-from-area distance and the weak-signal flag. */
fun buildActiveGpsState(fix: UserFix, areaBounds: GeoBounds?): GpsUiState.Active =
    GpsUiState.Active(
        fix = fix,
        distanceFromAreaMiles = distanceFromAreaMilesIfFar(fix, areaBounds),
        isWeakSignal = !fix.isApproximateOnly && fix.accuracyMeters > WEAK_SIGNAL_THRESHOLD_METERS,
    )

/**
 * Below 1000 ft the result is a ± value in feet, otherwise tenths of a mile. Locale.US keeps a
 * period as the decimal separator on every device.
 */
fun formatAccuracyImperial(accuracyMeters: Float): String {
    // Accuracies under 1 m, including zero or negative, count as 1 m, so the smallest output is ±3
    // ft.
    val meters = accuracyMeters.coerceAtLeast(1f)
    val feet = meters * FEET_PER_METER
    return if (feet < 1000.0) {
        // Steps coarsen with size: nearest foot under 20 ft, nearest 5 under 100 ft, nearest 10
        // above. Example: 10 m = 32.8 ft, 32.8 / 5 = 6.56 rounds to 7, giving ±35 ft. The floors
        // keep each band at or above its lower edge.
        val rounded = when {
            feet < 20.0 -> feet.roundToInt().coerceAtLeast(1)
            feet < 100.0 -> ((feet / 5f).roundToInt() * 5).coerceAtLeast(20)
            else -> ((feet / 10f).roundToInt() * 10).coerceAtLeast(100)
        }
        "±$rounded ft"
    } else {
        // The miles branch starts near 304.8 m, and the value is rounded to tenths with a 0.2
        // floor. Example: 400 m = 0.2486 mi, ×10 = 2.486 rounds to 2, giving ±0.2 mi.
        val roundedMiles = maxOf(0.2, (meters / METERS_PER_MILE * 10.0).roundToInt() / 10.0)
        "±%.1f mi".format(Locale.US, roundedMiles)
    }
}

/**
 * One decimal below 10 miles, whole miles from 10 up: 3.46 gives "3.5 mi" and 12.6 gives "13 mi".
 */
fun formatDistanceMiles(miles: Double): String =
    if (miles < 10.0) {
        "%.1f mi".format(Locale.US, miles)
    } else {
        "%.0f mi".format(Locale.US, miles)
    }

/**
 * GeoJSON FeatureCollection for the map source. Empty when [fix] is null.
 */
fun buildUserPointFeatureCollectionJson(fix: UserFix?): String =
    buildJsonObject {
        // The features array is always written, so a null fix still produces a valid, empty
        // FeatureCollection.
        put("type", "FeatureCollection")
        putJsonArray("features") {
            if (fix != null) {
                add(
                    buildJsonObject {
                        put("type", "Feature")
                        put(
                            "geometry",
                            buildJsonObject {
                                put("type", "Point")
                                putJsonArray("coordinates") {
                                    // GeoJSON positions are longitude first, then latitude.
                                    add(JsonPrimitive(fix.lon))
                                    add(JsonPrimitive(fix.lat))
                                }
                            },
                        )
                        put(
                            "properties",
                            buildJsonObject {
                                // The approximate flag travels per feature, so the source's
                                // consumer can tell approximate fixes apart.
                                put("approximate", fix.isApproximateOnly)
                            },
                        )
                    },
                )
            }
        }
    }.toString()

/** Vertex count for the default accuracy-circle approximation. */
private const val ACCURACY_CIRCLE_VERTICES = 48

/**
 * Geodesic destination point from an origin in radians, distance in meters,
 * and bearing in radians (north = 0, east = PI/2). Spherical-Earth formula — same
 * model as [haversineMeters]. Returns (lon, lat) in degrees for direct use as a
 * GeoJSON coordinate.
 */
private fun geodesicDestinationLonLat(
    latRad: Double,
    lonRad: Double,
    distanceMeters: Double,
    bearingRadians: Double,
): Pair<Double, Double> {
    // Arc length over radius gives the central angle; 100 m is about 1.57e-5 rad.
    val angularDistance = distanceMeters / EARTH_RADIUS_METERS
    // For bearing 0 the cos term is 1 and the point moves due north; for π/2 it adds no latitude
    // change at the start.
    val destLatRad =
        asin(
            sin(latRad) * cos(angularDistance) +
                cos(latRad) * sin(angularDistance) * cos(bearingRadians),
        )
    // When bearing is 0 or π, sin(bearing) is 0, so longitude is unchanged. atan2 keeps the
    // correct quadrant for east versus west.
    val destLonRad =
        lonRad +
            atan2(
                sin(bearingRadians) * sin(angularDistance) * cos(latRad),
                cos(angularDistance) - sin(latRad) * sin(destLatRad),
            )
    // Returned as (lon, lat) in degrees to drop straight into a GeoJSON position.
    return Math.toDegrees(destLonRad) to Math.toDegrees(destLatRad)
}

/**
 * GeoJSON FeatureCollection representing [fix]'s accuracy radius as a geodesic
 * [vertices]-gon Polygon centered on the fix. Empty when [fix] is null.
 */
fun buildAccuracyCircleFeatureCollectionJson(
    fix: UserFix?,
    vertices: Int = ACCURACY_CIRCLE_VERTICES,
): String =
    buildJsonObject {
        put("type", "FeatureCollection")
        putJsonArray("features") {
            if (fix != null) {
                // Radius is floored at 1 m so the polygon never collapses to a single point.
                val radiusMeters = maxOf(fix.accuracyMeters.toDouble(), 1.0)
                val centerLatRad = Math.toRadians(fix.lat)
                val centerLonRad = Math.toRadians(fix.lon)

                // Bearings step clockwise from north by 360°/vertices, so the default 48 gives
                // 7.5° steps. vertices must be at least 1, otherwise first() on the empty list
                // throws.
                val ring = buildList {
                    for (i in 0 until vertices) {
                        val bearing = i * 2.0 * PI / vertices
                        add(geodesicDestinationLonLat(centerLatRad, centerLonRad, radiusMeters, bearing))
                    }
                    // GeoJSON rings must end on their first position, so the ring holds vertices +
                    // 1 positions.
                    add(first()) // close the ring explicitly
                }

                add(
                    buildJsonObject {
                        put("type", "Feature")
                        put(
                            "geometry",
                            buildJsonObject {
                                put("type", "Polygon")
                                putJsonArray("coordinates") {
                                    // Polygon coordinates are a list of rings; only one outer ring
                                    // is written, with no holes.
                                    add(
                                        JsonArray(
                                            ring.map { (lon, lat) ->
                                                JsonArray(
                                                    listOf(
                                                        JsonPrimitive(lon),
                                                        JsonPrimitive(lat),
                                                    ),
                                                )
                                            },
                                        ),
                                    )
                                }
                            },
                        )
                        put(
                            "properties",
                            buildJsonObject {
                                // Same approximate flag as the point feature, so both sources
                                // carry matching properties.
                                put("approximate", fix.isApproximateOnly)
                            },
                        )
                    },
                )
            }
        }
    }.toString()

/** Normalizes [degrees] into 0°..<360° (north-up compass heading, clockwise from north). */
fun normalizeHeadingDegrees(degrees: Float): Float {
    // NaN or infinite input maps to 0 (north) instead of spreading NaN into later arithmetic.
    if (!degrees.isFinite()) return 0f
    // Kotlin's % keeps the dividend's sign: -90 % 360 = -90, which becomes 270, and 725 becomes 5.
    val wrapped = degrees % 360f
    return if (wrapped < 0f) 360f + wrapped else wrapped
}

/** Smallest signed delta from [from] to [to] in degrees (range (-180, 180]). */
fun shortestAngleDeltaDegrees(from: Float, to: Float): Float {
    // Both angles are normalized first, so diff lies in (-360, 360) and one fold reaches the short
    // way. Example: from 350 to 10 gives -340, folded to +20. An exact -180 becomes 180.
    val diff = normalizeHeadingDegrees(to) - normalizeHeadingDegrees(from)
    return when {
        diff > 180f -> diff - 360f
        diff <= -180f -> diff + 360f
        else -> diff
    }
}

/**
 * Smooths compass heading toward [target] using shortest-angle interpolation.
 */
fun smoothHeadingDegrees(
    previous: Float?,
    target: Float,
    alpha: Float = 0.25f,
): Float {
    // With no usable previous value, the first reading jumps straight to the target.
    val normalizedTarget = normalizeHeadingDegrees(target)
    if (previous == null || !previous.isFinite()) return normalizedTarget
    // Interpolating along the shortest delta avoids sweeping the long way round through south.
    // Example: previous 350, target 10, alpha 0.25 gives delta 20 and a result of 355.
    val delta = shortestAngleDeltaDegrees(previous, normalizedTarget)
    val factor = alpha.coerceIn(0f, 1f)
    // The final normalization wraps past north: alpha 1 gives 350 + 20 = 370, which becomes 10.
    // alpha is clamped, so 0 holds the previous value and 1 snaps to the target.
    return normalizeHeadingDegrees(previous + delta * factor)
}

/**
 * Bearing used for the map cone: compass sensor preferred, movement-derived fallback.
 * Hidden when approximate-only or when neither source is available.
 */
fun resolveEffectiveHeadingDegrees(
    sensorHeadingDegrees: Float?,
    fix: UserFix?,
): Float? {
    // Approximate-only fixes never get a heading, even when the compass has one.
    if (fix == null || fix.isApproximateOnly) return null
    // A finite sensor value always wins; movement bearing is used only when the sensor is null or
    // non-finite.
    if (sensorHeadingDegrees != null && sensorHeadingDegrees.isFinite()) {
        return normalizeHeadingDegrees(sensorHeadingDegrees)
    }
    val movement = fix.movementBearingDegrees
    if (movement != null && movement.isFinite()) {
        return normalizeHeadingDegrees(movement)
    }
    return null
}

/**
 * Ground length (meters) so the cone reads at a constant ~[targetDp] pixel length at any zoom.
 *
 * A fixed meter length would change its on-screen size with zoom, so a meter length is resolved
 * from the current map scale + screen density, then clamped to a sane range.
 *
 * @param metersPerPixel map ground resolution at the current latitude.
 * @param density Android screen density (px per dp).
 */
fun computeHeadingConeLengthMeters(
    metersPerPixel: Double,
    density: Float,
    targetDp: Float = HEADING_CONE_TARGET_DP,
): Double {
    // An invalid scale or density falls back to the 36 m default instead of producing zero or NaN.
    if (!metersPerPixel.isFinite() || metersPerPixel <= 0.0) return HEADING_CONE_DEFAULT_METERS
    if (!density.isFinite() || density <= 0f) return HEADING_CONE_DEFAULT_METERS
    // Example: 42 dp × 2.75 px/dp × 0.5 m/px = 57.75 m. At 10 m/px and density 3 the result, 1260
    // m, is clamped to 1200, so the cone stops holding constant screen size at far zoom-out.
    val meters = targetDp * metersPerPixel * density
    return meters.coerceIn(HEADING_CONE_MIN_METERS, HEADING_CONE_MAX_METERS)
}

/**
 * GeoJSON FeatureCollection for a small wedge (sector) centered on [fix] pointing along
 * [headingDegrees]. Empty when [fix] is null, approximate-only, or [headingDegrees] is null or not finite.
 * Intentionally NO `approximate` property — the cone is only emitted when a real heading exists.
 *
 * @param coneLengthMeters wedge reach from origin → far edge, in meters. Caller should derive this
 *   from current map zoom so the cone reads at ~constant pixel length (see [computeHeadingConeLengthMeters]).
 * @param halfAngleDegrees half-angle of the wedge opening (default 28°; total opening ≈56°).
 *
 * Geometry: closed polygon — center → [arcSteps] + 1 arc samples across the wedge → back to
 * center. Heading 0 points north; positive heading rotates clockwise (compass convention).
 */
fun buildHeadingConeFeatureCollectionJson(
    fix: UserFix?,
    headingDegrees: Float?,
    coneLengthMeters: Double = HEADING_CONE_DEFAULT_METERS,
    halfAngleDegrees: Double = HEADING_CONE_HALF_ANGLE_DEG,
    arcSteps: Int = 10,
): String =
    buildJsonObject {
        put("type", "FeatureCollection")
        putJsonArray("features") {
            // These checks repeat resolveEffectiveHeadingDegrees's rules, so a heading passed in
            // directly still draws nothing for an approximate fix.
            if (
                fix != null &&
                !fix.isApproximateOnly &&
                headingDegrees != null &&
                headingDegrees.isFinite()
            ) {
                // A non-finite or non-positive length falls back to 36 m.
                val safeLength =
                    if (coneLengthMeters.isFinite() && coneLengthMeters > 0.0) coneLengthMeters
                    else HEADING_CONE_DEFAULT_METERS
                // At least two steps, so the arc has at least three samples.
                val steps = arcSteps.coerceAtLeast(2)
                val centerBearingDeg = normalizeHeadingDegrees(headingDegrees).toDouble()
                val originLatRad = Math.toRadians(fix.lat)
                val originLonRad = Math.toRadians(fix.lon)

                // Capacity is the center, plus steps + 1 arc points, plus the closing center.
                val ring = ArrayList<Pair<Double, Double>>(steps + 3)
                ring.add(fix.lon to fix.lat)
                // The arc runs clockwise from heading − half to heading + half. Example: heading
                // 90, half 28, steps 10 gives bearings 62, 67.6, …, 118. Start bearings below 0
                // need no wrapping because the trig handles them.
                val fromBearingDeg = centerBearingDeg - halfAngleDegrees
                val spanDegrees = halfAngleDegrees * 2.0
                for (i in 0..steps) {
                    val bearingRad = Math.toRadians(fromBearingDeg + i * spanDegrees / steps)
                    ring.add(
                        geodesicDestinationLonLat(
                            originLatRad,
                            originLonRad,
                            safeLength,
                            bearingRad,
                        ),
                    )
                }
                // Closing on the center makes the ring center → arc → center, which is valid
                // closed GeoJSON.
                ring.add(fix.lon to fix.lat)

                add(
                    buildJsonObject {
                        put("type", "Feature")
                        put(
                            "geometry",
                            buildJsonObject {
                                put("type", "Polygon")
                                putJsonArray("coordinates") {
                                    add(
                                        JsonArray(
                                            ring.map { (lon, lat) ->
                                                JsonArray(
                                                    listOf(
                                                        JsonPrimitive(lon),
                                                        JsonPrimitive(lat),
                                                    ),
                                                )
                                            },
                                        ),
                                    )
                                }
                            },
                        )
                        put(
                            "properties",
                            buildJsonObject {
                                // The normalized center heading in degrees is exposed as the
                                // wedge's bearing property.
                                put("bearing", centerBearingDeg)
                            },
                        )
                    },
                )
            }
        }
    }.toString()

/**
 * Whether Follow mode must end for the given GPS state.
 * Weak/approximate-only still counts as active GPS — only the pause announcement is separate.
 */
fun shouldDisengageFollowForGpsState(gpsState: GpsUiState): Boolean =
    when (gpsState) {
        is GpsUiState.Acquiring,
        is GpsUiState.Active,
        -> false
        // The when has no else branch, so a new GpsUiState variant must be classified here before
        // the code compiles.
        GpsUiState.Off,
        is GpsUiState.PermissionDenied,
        GpsUiState.LocationServicesOff,
        -> true
    }

/** True when GPS is active but in weak or approximate-only mode. */
fun shouldAnnounceFollowPausedExplicitly(gpsState: GpsUiState): Boolean =
    when (gpsState) {
        is GpsUiState.Active ->
            gpsState.isWeakSignal || gpsState.fix.isApproximateOnly
        // Only Active carries a fix and a weak flag, so every other state answers false.
        GpsUiState.Off,
        is GpsUiState.Acquiring,
        is GpsUiState.PermissionDenied,
        GpsUiState.LocationServicesOff,
        -> false
    }

/**
 * The order sets priority: approximate beats weak, which beats far. A far approximate fix is
 * therefore announced as approximate, without miles.
 */
private fun GpsUiState.Active.category(): ActiveCategory =
    when {
        fix.isApproximateOnly -> ActiveCategory.APPROXIMATE
        isWeakSignal -> ActiveCategory.WEAK
        distanceFromAreaMiles != null -> ActiveCategory.FAR
        else -> ActiveCategory.PRECISE
    }

/**
 * TalkBack announcement when the GPS UI state meaningfully changes.
 * Routine position updates within the same state do not re-announce.
 */
fun gpsTransitionAnnouncement(previous: GpsUiState, current: GpsUiState): String? {
    // Equal states stay silent. Whether a new fix counts as a change then depends on the
    // per-variant checks below.
    if (previous == current) return null

    return when (current) {
        is GpsUiState.Acquiring ->
            if (previous is GpsUiState.Acquiring) null else "Finding your location"

        is GpsUiState.Active -> {
            // Active to Active announces only when the category changes. PRECISE to FAR speaks,
            // but FAR to FAR with different miles stays silent.
            val sameCategory =
                previous is GpsUiState.Active &&
                    previous.category() == current.category()
            if (sameCategory) {
                null
            } else {
                when (current.category()) {
                    ActiveCategory.APPROXIMATE -> "Approximate location only"
                    ActiveCategory.WEAK -> "Weak GPS signal"
                    ActiveCategory.FAR -> {
                        // category() returns FAR only when the distance is non-null, so the 0.0
                        // fallback only satisfies the type.
                        val miles = current.distanceFromAreaMiles ?: 0.0
                        "Location found, about ${formatDistanceMiles(miles)} from this area"
                    }
                    ActiveCategory.PRECISE -> "Location found"
                }
            }
        }

        is GpsUiState.PermissionDenied ->
            if (previous is GpsUiState.PermissionDenied &&
                previous.isPermanent == current.isPermanent
            ) {
                // Repeated denial with the same isPermanent stays silent. A change in isPermanent
                // repeats the same sentence.
                null
            } else {
                "Location permission is off"
            }

        GpsUiState.LocationServicesOff ->
            if (previous == GpsUiState.LocationServicesOff) null else "Device location is turned off"

        // Off is announced only when leaving a state that was seeking or showing a location; Off
        // after denial or services-off stays silent.
        GpsUiState.Off ->
            if (previous is GpsUiState.Acquiring || previous is GpsUiState.Active) {
                "Stopped showing your location"
            } else {
                null
            }
    }
}
