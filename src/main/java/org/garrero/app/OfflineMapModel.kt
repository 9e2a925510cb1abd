/*
 * Plans an offline basemap download for an area by padding its bounds, counting Web Mercator tiles
 * over a zoom range, lowering the top zoom until the count fits, and estimating the download size.
 * planOfflineRegion drives padBoundsForOfflineDownload and estimateTilePyramidCount, and the two
 * tile-index helpers serve only the counter. Region metadata is stored as UTF-8 JSON. Small
 * resolvers pick the initial canvas, the badge mode and the error category from flags and error
 * text.
 */
package org.garrero.app

import java.util.Locale
import kotlinx.serialization.json.Json
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asinh
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

private const val DEFAULT_OFFLINE_MIN_ZOOM = 9
private const val DEFAULT_OFFLINE_MAX_ZOOM = 14
private const val MIN_OFFLINE_FALLBACK_MAX_ZOOM = 12
private const val OFFLINE_STYLE_OVERHEAD_BYTES = 650_000L
private const val OFFLINE_BYTES_PER_VECTOR_TILE_ESTIMATE = 42_000L
private const val OFFLINE_MIN_SPAN_LAT_DEGREES = 0.028
private const val OFFLINE_MIN_SPAN_LON_DEGREES = 0.036
private const val OFFLINE_PAD_LAT_DEGREES = 0.014
private const val OFFLINE_PAD_LON_DEGREES = 0.018

/**
 * Unknown keys are ignored, so metadata with extra fields still decodes, and default-valued fields
 * are still written.
 */
private val offlineMetadataJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/**
 * Swapped min and max inputs are accepted. Example: a single-point bounds gives latSpan max(0 +
 * 0.028, 0.028) = 0.028, which is ±0.014° around the point. Clamping happens after centering, so a
 * box near ±85° latitude or ±180° longitude can come out smaller on one side.
 */
fun padBoundsForOfflineDownload(bounds: GeoBounds): GeoBounds {
    val minLat = min(bounds.minLat, bounds.maxLat)
    val maxLat = max(bounds.minLat, bounds.maxLat)
    val minLon = min(bounds.minLon, bounds.maxLon)
    val maxLon = max(bounds.minLon, bounds.maxLon)
    val centerLat = (minLat + maxLat) / 2.0
    val centerLon = (minLon + maxLon) / 2.0
    val latSpan = max(
        maxLat - minLat + OFFLINE_PAD_LAT_DEGREES * 2,
        OFFLINE_MIN_SPAN_LAT_DEGREES,
    )
    val lonSpan = max(
        maxLon - minLon + OFFLINE_PAD_LON_DEGREES * 2,
        OFFLINE_MIN_SPAN_LON_DEGREES,
    )
    val halfLat = latSpan / 2.0
    val halfLon = lonSpan / 2.0
    return GeoBounds(
        minLon = (centerLon - halfLon).coerceIn(-180.0, 180.0),
        minLat = (centerLat - halfLat).coerceIn(-85.0, 85.0),
        maxLon = (centerLon + halfLon).coerceIn(-180.0, 180.0),
        maxLat = (centerLat + halfLat).coerceIn(-85.0, 85.0),
    )
}

/**
 * Counts every tile in each zoom rectangle, with both zoom ends included. It returns 0 for a
 * reversed or negative zoom range and stops at Int.MAX_VALUE instead of overflowing.
 */
fun estimateTilePyramidCount(
    bounds: GeoBounds,
    minZoom: Int = DEFAULT_OFFLINE_MIN_ZOOM,
    maxZoom: Int = DEFAULT_OFFLINE_MAX_ZOOM,
): Int {
    if (maxZoom < minZoom || minZoom < 0) return 0
    // ±85.0511° is the Web Mercator latitude limit, where the tile-Y formula stays finite.
    val minLat = min(bounds.minLat, bounds.maxLat).coerceIn(-85.0511, 85.0511)
    val maxLat = max(bounds.minLat, bounds.maxLat).coerceIn(-85.0511, 85.0511)
    val minLon = min(bounds.minLon, bounds.maxLon).coerceIn(-180.0, 180.0)
    val maxLon = max(bounds.minLon, bounds.maxLon).coerceIn(-180.0, 180.0)
    var total = 0L
    for (z in minZoom..maxZoom) {
        val xMin = lonToTileX(minLon, z)
        val xMax = lonToTileX(maxLon, z)
        // Tile Y grows southward, so the northern edge maps to the smaller Y.
        val yMin = latToTileY(maxLat, z)
        val yMax = latToTileY(minLat, z)
        total += (abs(xMax - xMin) + 1L) * (abs(yMax - yMin) + 1L)
        if (total > Int.MAX_VALUE) return Int.MAX_VALUE
    }
    return total.toInt()
}

private fun lonToTileX(lon: Double, zoom: Int): Int {
    val n = 1 shl zoom
    // Example: lon 0 at zoom 1 gives 0.5 × 2 = 1, so tile 1. The clamp keeps lon 180 in tile n − 1
    // instead of n.
    return floor((lon + 180.0) / 360.0 * n).toInt().coerceIn(0, n - 1)
}

private fun latToTileY(lat: Double, zoom: Int): Int {
    val n = 1 shl zoom
    val latRad = Math.toRadians(lat)
    // asinh(tan φ) equals ln(tan φ + sec φ), the Mercator Y term used by slippy-map tiles.
    val y = (1.0 - asinh(Math.tan(latRad)) / PI) / 2.0 * n
    return floor(y).toInt().coerceIn(0, n - 1)
}

fun planOfflineRegion(area: AreaSummary, trails: List<PreparedTrail>): OfflineDownloadPlan? {
    val rawBounds = computeBounds(area, trails) ?: return null
    val bounds = padBoundsForOfflineDownload(rawBounds)
    var maxZoom = DEFAULT_OFFLINE_MAX_ZOOM
    var tileCount = estimateTilePyramidCount(bounds, DEFAULT_OFFLINE_MIN_ZOOM, maxZoom)
    // Lower the max zoom until the tile pyramid is small enough, but not below the fallback floor.
    while (tileCount > OPEN_FREE_MAP_SAFE_TILE_TARGET && maxZoom > MIN_OFFLINE_FALLBACK_MAX_ZOOM) {
        maxZoom -= 1
        tileCount = estimateTilePyramidCount(bounds, DEFAULT_OFFLINE_MIN_ZOOM, maxZoom)
    }
    // The loop stops at zoom 12 even when the count is still above 2500, so counts from 2501 to
    // 3000 at that zoom are accepted.
    if (tileCount <= 0 || tileCount > OPEN_FREE_MAP_MAX_TILES) return null
    // Int times Long is computed as Long. Example: 1,000 tiles gives 650,000 + 42,000,000 =
    // 42,650,000 bytes, which is below the 50 MiB cap.
    val estimatedSize = OFFLINE_STYLE_OVERHEAD_BYTES + tileCount * OFFLINE_BYTES_PER_VECTOR_TILE_ESTIMATE
    return OfflineDownloadPlan(
        bounds = bounds,
        minZoom = DEFAULT_OFFLINE_MIN_ZOOM.toDouble(),
        maxZoom = maxZoom.toDouble(),
        estimatedTileCount = tileCount,
        estimatedBytes = estimatedSize.coerceAtMost(OPEN_FREE_MAP_MAX_BYTES),
    )
}

fun encodeOfflineRegionMetadata(metadata: OfflineRegionMetadata): ByteArray =
    offlineMetadataJson.encodeToString(OfflineRegionMetadata.serializer(), metadata).toByteArray(Charsets.UTF_8)

/**
 * Returns null for null or empty bytes, malformed JSON, or a blank areaId or areaName.
 */
fun decodeOfflineRegionMetadata(bytes: ByteArray?): OfflineRegionMetadata? {
    if (bytes == null || bytes.isEmpty()) return null
    return runCatching {
        offlineMetadataJson.decodeFromString(
            OfflineRegionMetadata.serializer(),
            bytes.toString(Charsets.UTF_8),
        )
    }.getOrNull()?.takeIf { it.areaId.isNotBlank() && it.areaName.isNotBlank() }
}

fun formatOfflineMapMegabytes(bytes: Long): String {
    val clamped = bytes.coerceAtLeast(0L)
    // Uses decimal megabytes, and Locale.US keeps the dot separator. Example: 1,234,567 bytes
    // prints "1.2 MB".
    if (clamped < 100_000L) return "< 0.1 MB"
    val mb = clamped / 1_000_000.0
    return String.format(Locale.US, "%.1f MB", mb)
}

fun resolveInitialOfflineCanvas(
    initialOfflineCanvasOverride: Boolean?,
    isNetworkOnline: Boolean,
    hasDownloadedMap: Boolean,
): Boolean {
    // An explicit override always wins. Otherwise the offline canvas is used only with no network
    // and no downloaded map.
    return initialOfflineCanvasOverride ?: (!isNetworkOnline && !hasDownloadedMap)
}

fun resolveOfflineBasemapBadgeMode(
    isDeviceOffline: Boolean,
    hasDownloadedMap: Boolean,
    isOfflineCanvas: Boolean,
): OfflineBasemapBadgeMode = when {
    isOfflineCanvas -> OfflineBasemapBadgeMode.NO_BASEMAP
    isDeviceOffline && hasDownloadedMap -> OfflineBasemapBadgeMode.SAVED_MAP
    isDeviceOffline -> OfflineBasemapBadgeMode.NO_BASEMAP
    else -> OfflineBasemapBadgeMode.NONE
}

fun classifyOfflineError(reason: String?, message: String?): OfflineMapErrorReason {
    val text = "${reason.orEmpty()} ${message.orEmpty()}".lowercase(Locale.US)
    // The first match wins, so "tile fetch timed out" is classed as TILE_LIMIT, because "tile" is
    // checked before "timed out".
    return when {
        listOf("space", "disk", "storage", "enospc", "full").any { text.contains(it) } ->
            OfflineMapErrorReason.STORAGE
        listOf("limit", "tile").any { text.contains(it) } -> OfflineMapErrorReason.TILE_LIMIT
        listOf("connection", "offline", "network", "timeout", "timed out", "host", "dns", "unreachable", "socket", "ssl", "failed to connect").any {
            text.contains(it)
        } -> OfflineMapErrorReason.OFFLINE
        else -> OfflineMapErrorReason.GENERIC
    }
}
