/*
 * Parses catalog JSON and checks it, throwing IllegalArgumentException from require at the first
 * rule that fails. read first inspects the raw tree for the schema version and, for area-only
 * feeds, the event and season arrays. It then decodes the tree into a CatalogSummary and checks
 * areas, closures, PDF links, unique IDs and trail-to-area references in that order.
 * officialAreaPdfUrl is top-level, so code outside the object can call it too.
 */
package org.garrero.app

import java.net.URI
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

internal object CatalogReader {
    /**
     * Unknown keys are skipped rather than failing decoding, and both readers share this instance.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun readOfficialMaps(text: String): Map<String, OfficialAreaMap> =
        json.decodeFromString(
            MapSerializer(String.serializer(), OfficialAreaMap.serializer()),
            text,
        )

    fun read(text: String, areaFeedOnly: Boolean = false): CatalogSummary {
        val root = json.parseToJsonElement(text).jsonObject
        // The version must be the JSON number 1. A quoted "1" fails the isString check, and 1.0
        // fails intOrNull.
        require((root["schemaVersion"] as? JsonPrimitive)?.takeUnless { it.isString }?.intOrNull == 1) {
            "Unsupported catalog schema version."
        }
        if (areaFeedOnly) {
            // An area-only feed must carry empty event and season lists.
            val events = root["events"] as? JsonArray
            val seasons = root["seasons"] as? JsonArray
            // A missing key or a value that is not an array gives null, which also fails here.
            require(events?.isEmpty() == true && seasons?.isEmpty() == true)
        }
        val catalog = json.decodeFromJsonElement(CatalogSummary.serializer(), root)
        require(catalog.revision.isNotBlank()) { "Catalog revision is blank." }
        require(catalog.areas.all { it.id.isNotBlank() && it.name.isNotBlank() }) {
            "A conservation area is missing its ID or name."
        }
        // A null closure list counts as empty and passes.
        require(catalog.areas.all { area ->
            area.closures.orEmpty().all {
                it.kind in validClosureKinds && it.title.isNotBlank() && it.detail.isNotBlank()
            }
        }) { "A conservation area contains an invalid closure or access notice." }
        // Only links that are present are checked, so an area with no brochure or no map passes.
        require(catalog.areas.all { area ->
            (listOfNotNull(area.brochure, area.officialMap)).all { it.isValidPdfSource() }
        }) { "A conservation area contains an invalid PDF source." }
        val areaIds = catalog.areas.map { it.id }.toSet()
        // A set smaller than the list means some ID appears twice. The set is reused below to
        // resolve trail references.
        require(areaIds.size == catalog.areas.size) { "The catalog contains duplicate area IDs." }
        require(catalog.trails.all { it.id.isNotBlank() && it.areaId.isNotBlank() }) {
            "A trail is missing its ID or area reference."
        }
        require(catalog.trails.map { it.id }.toSet().size == catalog.trails.size) {
            "The catalog contains duplicate trail IDs."
        }
        require(catalog.trails.all { it.areaId in areaIds }) {
            "A trail references an unknown conservation area."
        }
        return catalog
    }

    private val validClosureKinds = setOf("closure", "notice")

    /**
     * Every check must pass. A null from officialAreaPdfUrl, validatedHttpsUrl or the time parse
     * returns false, and the source must be on the same fixed host.
     */
    private fun AreaDocumentLink.isValidPdfSource(): Boolean {
        if (officialAreaPdfUrl(url) == null) return false
        val source = validatedHttpsUrl(sourceUrl) ?: return false
        val sourceUri = URI(source)
        return sourceUri.rawAuthority == "mdc.mo.gov" &&
            parseIsoInstantEpochMs(verifiedAt) != null
    }
}

/**
 * Returns the input unchanged only if it passes validatedHttpsUrl, is on the fixed host, has no
 * query or fragment, and has a path under the files directory ending in .pdf in any case.
 * Otherwise returns null.
 */
internal fun officialAreaPdfUrl(url: String?): String? {
    val safeUrl = validatedHttpsUrl(url) ?: return null
    val uri = URI(safeUrl)
    return safeUrl.takeIf {
        uri.rawAuthority == "mdc.mo.gov" &&
            uri.rawQuery == null &&
            uri.rawFragment == null &&
            uri.path.startsWith("/sites/default/files/") &&
            uri.path.endsWith(".pdf", ignoreCase = true)
    }
}
