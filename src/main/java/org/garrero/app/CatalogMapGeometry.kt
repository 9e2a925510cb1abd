/*
 * Turns catalog area cards into map inputs: a GeoJSON point collection for pins, a bounding box,
 * and a circle feature collection around the user. The pins and the bounds both filter cards
 * through toMappedPinOrNull, so a card without finite coordinates is left out of both in the same
 * way.
 */
package org.garrero.app

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Returns null when either coordinate is missing, NaN or infinite, so callers can simply skip that
 * card.
 */
fun AreaListCardModel.toMappedPinOrNull(): MappedAreaPin? {
    val lat = locationLat ?: return null
    val lon = locationLon ?: return null
    if (!lat.isFinite() || !lon.isFinite()) return null
    return MappedAreaPin(id, name, lat, lon, isSaved)
}

fun buildCatalogPinsGeoJson(items: List<AreaListCardModel>, selectedAreaId: String?): String =
    buildJsonObject {
        put("type", "FeatureCollection")
        putJsonArray("features") {
            items.forEach { item ->
                val pin = item.toMappedPinOrNull() ?: return@forEach
                add(
                    buildJsonObject {
                        put("type", "Feature")
                        putJsonObject("geometry") {
                            put("type", "Point")
                            putJsonArray("coordinates") {
                                // GeoJSON orders a position as longitude then latitude, so lon is
                                // added first.
                                add(JsonPrimitive(pin.lon))
                                add(JsonPrimitive(pin.lat))
                            }
                        }
                        putJsonObject("properties") {
                            put("id", pin.id)
                            put("saved", pin.isSaved)
                            // Only the pin whose id equals selectedAreaId is marked, and a null
                            // selection marks none.
                            put("selected", pin.id == selectedAreaId)
                        }
                    },
                )
            }
        }
    }.toString()

fun computeCatalogMapBounds(items: List<AreaListCardModel>, userFix: UserFix? = null): GeoBounds? {
    val positions = buildList {
        items.forEach { item ->
            item.toMappedPinOrNull()?.let { add(GeoPoint(it.lon, it.lat)) }
        }
    }.toMutableList()
    // Without any mapped area there are no bounds, even if the user's position is known.
    if (positions.isEmpty()) return null
    // The user's fix only widens bounds that already hold at least one pin.
    if (userFix != null) positions.add(GeoPoint(userFix.lon, userFix.lat))
    return boundsOfPositions(positions)
}

fun buildProximityRadiusGeoJson(userFix: UserFix?, radiusMiles: Int?): String {
    if (userFix == null || radiusMiles == null || radiusMiles <= 0) {
        // A missing fix or a non-positive radius still returns a collection, built from a null
        // fix.
        return buildAccuracyCircleFeatureCollectionJson(null, 64)
    }
    // Converts statute miles to meters: 5 miles gives 8046.72 m.
    val radiusMeters = (radiusMiles * METERS_PER_MILE_EXACT).toFloat()
    return buildAccuracyCircleFeatureCollectionJson(
        userFix.copy(accuracyMeters = radiusMeters, isApproximateOnly = false),
        64,
    )
}
