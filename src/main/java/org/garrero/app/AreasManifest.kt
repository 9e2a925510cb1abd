/*
 * Describes a published areas snapshot: validate checks the manifest's own fields, then
 * validatedCatalog checks the downloaded bytes and parsed catalog against them, with every failure
 * raised as IllegalArgumentException.
 */
package org.garrero.app

import kotlinx.serialization.Serializable

@Serializable
data class AreasManifest(
    val schemaVersion: Int,
    val catalogSchemaVersion: Int,
    val revision: String,
    val publishedAt: String,
    val verifiedAt: String,
    val payloadPath: String,
    val sha256: String,
    val byteSize: Int,
    val areaCount: Int,
    val trailCount: Int,
) {
    fun validate() {
        require(schemaVersion == 1 && catalogSchemaVersion == 1)
        require(Regex("mdc-areas-[a-f0-9]{24}").matches(revision))
        // Tying payloadPath to revision means a valid manifest can only name its own snapshot
        // file.
        require(payloadPath == "snapshots/$revision.json" && Regex("[a-f0-9]{64}").matches(sha256))
        require(byteSize in 1..MAX_AREAS_SNAPSHOT_BYTES && areaCount > 0 && trailCount >= 0)
        // Unparseable timestamps also fail here, through requireNotNull.
        val published = requireNotNull(parseIsoInstantEpochMs(publishedAt))
        val verified = requireNotNull(parseIsoInstantEpochMs(verifiedAt))
        require(verified >= published)
    }

    fun validatedCatalog(bytes: ByteArray): CatalogSummary {
        // Size is compared before hashing, and the hash then pins the exact bytes.
        require(bytes.size == byteSize && ProgramsReleaseValidator.sha256Hex(bytes) == sha256)
        val catalog = CatalogReader.read(bytes.toString(Charsets.UTF_8), true)
        require(catalog.revision == revision && catalog.publishedAt == publishedAt)
        require(catalog.areas.size == areaCount && catalog.trails.size == trailCount)
        return catalog
    }
}
