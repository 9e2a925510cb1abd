/*
 * Checks, loads and saves the area-rules release. checkAreaRulesFeed fetches and validates a
 * manifest, then either reuses the saved snapshot or downloads a new one, and returns both as
 * CheckedAreaRules. loadAreaRulesRelease and saveAreaRulesRelease move a StoredAreaRulesRelease to
 * and from an AtomicFile as JSON.
 */
package org.garrero.app

import android.util.AtomicFile
import java.io.IOException
import java.net.URL
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

private const val AREA_RULES_BASE = "https://area-rules.example/applications/mooutdoors/area-rules/"
/**
 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
 */
internal const val AREA_RULES_CHECK_INTERVAL_MS = 86_400_000L
internal const val MAX_AREA_RULES_BYTES = 1_000_000

internal val areaRulesRevision = Regex("mdc-area-rules-[a-f0-9]{24}")
internal val areaRulesChecksum = Regex("[a-f0-9]{64}")
internal val areaIdPattern = Regex("mdc-area:[0-9]+")
internal val localDatePattern = Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}")

internal suspend fun checkAreaRulesFeed(
    saved: StoredAreaRulesRelease?,
    now: Long,
    fetch: (URL, Int) -> ByteArray = ::readPublicFeedBytes,
): CheckedAreaRules {
    // Without a saved release, a missing current manifest falls back to the previous one.
    val (manifestBytes, current) = try {
        // Manifests are read with a 32,768-byte cap, and the paired boolean records whether the
        // current manifest, not the previous one, was used.
        fetch(URL("${AREA_RULES_BASE}manifest.json"), 32_768) to true
    } catch (error: ProgramsFeedNotFound) {
        if (saved != null) throw error
        fetch(URL("${AREA_RULES_BASE}manifest.previous.json"), 32_768) to false
    }
    val manifest = seasonJson.decodeFromString<AreaRulesManifest>(manifestBytes.decodeToString())
    manifest.validate()
    // A new manifest may not have an earlier verifiedAt than the saved one, and an unparsable
    // timestamp throws through !!.
    if (saved != null) {
        require(
            parseIsoInstantEpochMs(manifest.verifiedAt)!! >=
                parseIsoInstantEpochMs(saved.manifest.verifiedAt)!!,
        )
    }
    // When the revision is unchanged, the saved snapshot is reused, and the manifest must match
    // the saved one in every field except verifiedAt.
    val snapshotJson = if (saved != null && saved.manifest.revision == manifest.revision) {
        require(saved.manifest.copy(verifiedAt = manifest.verifiedAt) == manifest)
        saved.snapshot
    } else {
        fetch(URL("${AREA_RULES_BASE}${manifest.payloadPath}"), MAX_AREA_RULES_BYTES).decodeToString()
    }
    // Throws if the coroutine was cancelled during the fetches, before any result is built.
    coroutineContext.ensureActive()
    return CheckedAreaRules(
        StoredAreaRulesRelease(manifest, snapshotJson, now, current),
        manifest.readSnapshot(snapshotJson),
    )
}

/**
 * Any read, decode, validation or snapshot-parse failure returns null instead of throwing.
 */
internal fun loadAreaRulesRelease(file: AtomicFile): CheckedAreaRules? = runCatching {
    val stored = seasonJson.decodeFromString<StoredAreaRulesRelease>(file.readFully().decodeToString())
    stored.manifest.validate()
    CheckedAreaRules(stored, stored.manifest.readSnapshot(stored.snapshot))
}.getOrNull()

internal fun saveAreaRulesRelease(file: AtomicFile, release: StoredAreaRulesRelease) {
    val bytes = seasonJson.encodeToString(release).toByteArray()
    val stream = file.startWrite()
    try {
        stream.write(bytes)
        file.finishWrite(stream)
    } catch (error: IOException) {
        file.failWrite(stream)
        throw error
    }
}
