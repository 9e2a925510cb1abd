/*
 * Turns raw area and trail summaries into display-ready trail records and GeoJSON strings for a
 * map. prepareAreaTrails cleans names and length labels, and it computes bounds for each trail
 * with extractPositions and boundsOfPositions. computeBounds then chooses the extent to frame: the
 * selected trail's stored bounds, or the union of all area geometry. The build functions turn the
 * boundary, its outline, the location and the trails into FeatureCollection strings. Trail
 * features carry a selected flag that matches the id given to computeBounds. Every function
 * depends only on its arguments, and nothing is shared between calls.
 */
package org.garrero.app

import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

fun formatTrailDisplayName(rawName: String?): String? {
    val trimmed = rawName?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // A name counts as all caps only if it has at least one letter and no lowercase letters, so
    // "123" is kept as is. Mixed-case names such as "McCall Loop" are also returned unchanged.
    val isAllCaps = trimmed.any(Char::isLetter) && trimmed.none(Char::isLowerCase)
    if (!isAllCaps) return trimmed

    // Only this path collapses runs of whitespace: "BIG  SPRING" splits on \s+ and becomes "Big
    // Spring".
    return trimmed.split(Regex("\\s+")).joinToString(" ") { word ->
        word.lowercase(Locale.US).replaceFirstChar { char ->
            char.titlecase(Locale.US)
        }
    }
}

fun formatTrailMiles(miles: Double?): String? {
    // Null, zero and negative lengths get no label; 1.5 becomes "1.50 mi".
    if (miles == null || miles <= 0.0) return null
    return String.format(Locale.US, "%.2f mi", miles)
}

/**
 * Reads positions from a GeoJSON coordinates array at any depth, so Point, LineString, Polygon and
 * the Multi types all flatten the same way. A missing geometry or missing coordinates gives an
 * empty list.
 */
fun extractPositions(geometry: JsonObject?): List<GeoPoint> {
    if (geometry == null) return emptyList()
    val coordinates = geometry["coordinates"] ?: return emptyList()
    val positions = mutableListOf<GeoPoint>()
    collectPositions(coordinates, positions)
    return positions
}

private fun collectPositions(element: JsonElement, out: MutableList<GeoPoint>) {
    val array = element as? JsonArray ?: return
    // An array counts as a position when its first two entries are non-string numbers; extra
    // entries such as altitude are ignored. Any other array is searched through its children, and
    // non-array leaves stop the recursion at the cast above.
    if (array.size >= 2) {
        val lon = (array[0] as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull
        val lat = (array[1] as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull
        if (lon != null && lat != null) {
            out += GeoPoint(lon = lon, lat = lat)
            return
        }
    }
    array.forEach { collectPositions(it, out) }
}

fun boundsOfPositions(positions: List<GeoPoint>): GeoBounds? {
    // An empty list returns null, so callers never get a box made of infinities.
    if (positions.isEmpty()) return null
    var minLon = Double.POSITIVE_INFINITY
    var minLat = Double.POSITIVE_INFINITY
    var maxLon = Double.NEGATIVE_INFINITY
    var maxLat = Double.NEGATIVE_INFINITY
    positions.forEach { point ->
        minLon = minOf(minLon, point.lon)
        minLat = minOf(minLat, point.lat)
        maxLon = maxOf(maxLon, point.lon)
        maxLat = maxOf(maxLat, point.lat)
    }
    return GeoBounds(minLon = minLon, minLat = minLat, maxLon = maxLon, maxLat = maxLat)
}

fun prepareAreaTrails(trails: List<TrailSummary>): List<PreparedTrail> {
    // Named trails are sorted by display name without regard to case, with id breaking ties. All
    // unnamed trails are placed after them.
    val namedTrails = trails.mapNotNull { trail ->
        val displayName = formatTrailDisplayName(trail.name) ?: return@mapNotNull null
        displayName to trail
    }.sortedWith(
        compareBy<Pair<String, TrailSummary>> { it.first.lowercase(Locale.US) }
            .thenBy { it.second.id },
    ).map { (displayName, trail) ->
        PreparedTrail(
            id = trail.id,
            displayName = displayName,
            isUnnamed = false,
            lengthMiles = trail.lengthMiles,
            formattedMiles = formatTrailMiles(trail.lengthMiles),
            uses = trail.uses,
            accessNote = trail.accessNote?.trim()?.takeIf { it.isNotEmpty() },
            geometry = trail.geometry,
            bounds = boundsOfPositions(extractPositions(trail.geometry)),
        )
    }

    // A trail is unnamed when its name is null, empty or blank. This is the same test as above, so
    // every input trail lands in exactly one of the two lists.
    val unnamedEntries = trails.filter { formatTrailDisplayName(it.name) == null }
    val unnamedTrails = unnamedEntries
        .sortedWith(
            compareByDescending<TrailSummary> { it.lengthMiles ?: -1.0 }
                .thenBy { it.id },
        )
        .mapIndexed { index, trail ->
            val displayName = if (unnamedEntries.size == 1) {
                "Unnamed trail"
            } else {
                "Unnamed trail ${index + 1}"
            }
            PreparedTrail(
                id = trail.id,
                displayName = displayName,
                isUnnamed = true,
                lengthMiles = trail.lengthMiles,
                formattedMiles = formatTrailMiles(trail.lengthMiles),
                uses = trail.uses,
                accessNote = trail.accessNote?.trim()?.takeIf { it.isNotEmpty() },
                geometry = trail.geometry,
                bounds = boundsOfPositions(extractPositions(trail.geometry)),
            )
        }

    return namedTrails + unnamedTrails
}

fun computeBounds(
    area: AreaSummary,
    trails: List<PreparedTrail>,
    selectedTrailId: String? = null,
): GeoBounds? {
    // A selected trail with bounds wins. If the id is unknown, or that trail has no positions, the
    // code falls through to the extent of the whole area.
    if (selectedTrailId != null) {
        trails.firstOrNull { it.id == selectedTrailId }?.bounds?.let { return it }
    }
    // This is the union of the boundary, every trail's geometry and the location point. The result
    // is null when none of them has positions.
    val positions = buildList {
        addAll(extractPositions(area.boundary))
        trails.forEach { trail -> addAll(extractPositions(trail.geometry)) }
        addAll(extractPositions(area.location))
    }
    return boundsOfPositions(positions)
}

/**
 * When the boundary is null the features array is empty, so the output is still a valid
 * FeatureCollection.
 */
fun buildBoundaryFeatureCollectionJson(area: AreaSummary): String =
    buildJsonObject {
        put("type", "FeatureCollection")
        putJsonArray("features") {
            area.boundary?.let {
                add(
                    buildJsonObject {
                        put("type", "Feature")
                        put("geometry", it)
                        putJsonObject("properties") {
                            put("areaId", area.id)
                        }
                    },
                )
            }
        }
    }.toString()

/**
 * The rings of a Polygon, or every ring of every polygon in a MultiPolygon, are gathered into one
 * MultiLineString so the boundary can be drawn as a stroke. Other geometry types, and rings that
 * are not arrays, produce no feature.
 */
fun buildBoundaryOutlineFeatureCollectionJson(area: AreaSummary): String {
    val coordinates = area.boundary?.let { geometry ->
        val type = (geometry["type"] as? JsonPrimitive)?.content
        val coords = geometry["coordinates"] as? JsonArray ?: return@let emptyList<JsonArray>()
        when (type) {
            "Polygon" -> coords.mapNotNull { ring -> ring as? JsonArray }
            "MultiPolygon" -> coords.flatMap { polygon ->
                (polygon as? JsonArray)?.mapNotNull { ring -> ring as? JsonArray } ?: emptyList()
            }
            else -> emptyList()
        }
    } ?: emptyList()

    return buildJsonObject {
        put("type", "FeatureCollection")
        putJsonArray("features") {
            if (coordinates.isNotEmpty()) {
                add(
                    buildJsonObject {
                        put("type", "Feature")
                        putJsonObject("geometry") {
                            put("type", "MultiLineString")
                            put("coordinates", JsonArray(coordinates))
                        }
                        putJsonObject("properties") {
                            put("areaId", area.id)
                        }
                    },
                )
            }
        }
    }.toString()
}

/**
 * Wraps the location geometry unchanged; a null location gives an empty FeatureCollection.
 */
fun buildLocationFeatureCollectionJson(area: AreaSummary): String =
    buildJsonObject {
        put("type", "FeatureCollection")
        putJsonArray("features") {
            area.location?.let {
                add(
                    buildJsonObject {
                        put("type", "Feature")
                        put("geometry", it)
                        putJsonObject("properties") {
                            put("areaId", area.id)
                        }
                    },
                )
            }
        }
    }.toString()

fun buildTrailsFeatureCollectionJson(
    trails: List<PreparedTrail>,
    selectedTrailId: String?,
): String =
    buildJsonObject {
        put("type", "FeatureCollection")
        putJsonArray("features") {
            // Trails without geometry are skipped. When selectedTrailId is null, every feature
            // gets selected set to false.
            trails.forEach { trail ->
                trail.geometry?.let {
                    add(
                        buildJsonObject {
                            put("type", "Feature")
                            put("geometry", it)
                            putJsonObject("properties") {
                                put("trailId", trail.id)
                                put("selected", trail.id == selectedTrailId)
                            }
                        },
                    )
                }
            }
        }
    }.toString()

/**
 * Builds a style with no sources and a single background layer, whose color is chosen by
 * isDarkCanvas.
 */
fun buildOfflineMapStyleJson(isDarkCanvas: Boolean): String {
    val backgroundColor = if (isDarkCanvas) "#14231B" else "#E6ECE3"
    return buildJsonObject {
        // This is the style specification version number expected by MapLibre/Mapbox-style
        // renderers.
        put("version", 8)
        putJsonObject("sources") {}
        putJsonArray("layers") {
            add(
                buildJsonObject {
                    put("id", "offline-canvas-bg")
                    put("type", "background")
                    putJsonObject("paint") {
                        put("background-color", backgroundColor)
                    }
                },
            )
        }
    }.toString()
}
