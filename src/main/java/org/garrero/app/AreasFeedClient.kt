/*
 * Downloads and checks the areas feed: manifest decodes and validates the manifest, falling back
 * to the previous one when allowed, and catalog fetches the snapshot that manifest names and
 * verifies it against it.
 */
package org.garrero.app

import java.net.URL

class AreasFeedClient(private val fetch: (URL, Int) -> ByteArray = ::readPublicFeedBytes) {
    fun manifest(allowFallback: Boolean): CheckedAreasManifest {
        val (bytes, primary) = try {
            fetch(URL("${AREAS_BASE}manifest.json"), 32_768) to true
        } catch (error: ProgramsFeedNotFound) {
            // Only a not-found error leads to fallback, and primary is then false.
            if (!allowFallback) throw error
            fetch(URL("${AREAS_BASE}manifest.previous.json"), 32_768) to false
        }
        val manifest = areasJson.decodeFromString(AreasManifest.serializer(), bytes.toString(Charsets.UTF_8))
        manifest.validate()
        return CheckedAreasManifest(manifest, primary)
    }

    fun catalog(manifest: AreasManifest): CatalogSummary {
        // Revalidating ties payloadPath to snapshots/<revision>.json before it is joined into the
        // URL.
        manifest.validate()
        val bytes = fetch(URL(AREAS_BASE + manifest.payloadPath), manifest.byteSize)
        return manifest.validatedCatalog(bytes)
    }

    // Checks the feed and stores a newer catalog through the repository with the repository's
    // official maps.
    suspend fun refresh(repository: CatalogRepository, checkedAt: Long): CatalogMetaEntity =
        repository.refreshAreas(this, repository.officialMaps(), checkedAt)
}
