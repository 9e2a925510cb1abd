/*
 * Fetches a season manifest and its snapshot from a public feed, checks both and keeps the result
 * in an AtomicFile. checkSeasonFeed reads the manifest, parses and validates it, then either
 * reuses the stored snapshot or downloads a new one, and returns the stored release together with
 * the parsed snapshot. loadSeasonRelease runs the same validation and parsing on stored data, and
 * saveSeasonRelease writes it back in one atomic step.
 */
package org.garrero.app

import android.util.AtomicFile
import java.io.IOException
import java.net.URL
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

private const val BASE = "https://feeds.example/applications/mooutdoors/seasons/"
internal val REVISION = Regex("mdc-seasons-[a-f0-9]{24}")
internal val CHECKSUM = Regex("[a-f0-9]{64}")
internal val DATE = Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}")
internal const val DAY_MS = 86_400_000L
internal const val MAX_SNAPSHOT_BYTES = 1_000_000

internal suspend fun checkSeasonFeed(
    saved: StoredSeasonRelease?,
    now: Long,
    fetch: (URL, Int) -> ByteArray = ::readPublicFeedBytes,
): CheckedSeasons {

    // The previous manifest is only a fallback when nothing has been stored yet.
    val (manifestBytes, primaryUsed) = runCatching {
        fetch(
            URL("${BASE}manifest.json"),
            32_768,
        ) to true
    }.recoverCatching {
        when {
            it is ProgramsFeedNotFound &&
                saved != null ->
                throw it

            it is ProgramsFeedNotFound ->
                fetch(
                    URL(
                        "${BASE}manifest.previous.json",
                    ),
                    32_768,
                ) to false

            else -> throw it
        }
    }.getOrThrow()

    val manifest =
        seasonJson.decodeFromString(
            SeasonManifest.serializer(),
            manifestBytes.toString(
                Charsets.UTF_8,
            ),
        )

    manifest.validate()
    // A manifest whose verifiedAt is earlier than the stored one is rejected, and a timestamp that
    // cannot be parsed fails requireNotNull.
    saved?.let {
        require(
            requireNotNull(
                parseIsoInstantEpochMs(
                    manifest.verifiedAt,
                ),
            ) >=
                requireNotNull(
                    parseIsoInstantEpochMs(
                        it.manifest.verifiedAt,
                    ),
                ),
        )
    }
    val snapshot = when {
        saved != null && saved.manifest.revision == manifest.revision -> {
            // When the revision is the same, the manifest must match the stored one in every field
            // except verifiedAt, so the stored snapshot can be used without downloading it again.
            require(saved.manifest.copy(verifiedAt = manifest.verifiedAt) == manifest)
            saved.snapshot
        }
        else -> String(
            fetch(
                URL("${BASE}${manifest.payloadPath}"),
                MAX_SNAPSHOT_BYTES,
            ),
            Charsets.UTF_8,
        )
    }
    // Stops here if the coroutine was cancelled during a fetch, so no result is built for a
    // cancelled check.
    currentCoroutineContext().ensureActive()
    return CheckedSeasons(
        StoredSeasonRelease(
            manifest,
            snapshot,
            now,
            primaryUsed,
        ),
        manifest.readSnapshot(snapshot),
    )
}

fun loadSeasonRelease(file: AtomicFile): CheckedSeasons?
    = runCatching {
    val saved =
        seasonJson.decodeFromString(
            StoredSeasonRelease.serializer(),
            file.readFully().toString(Charsets.UTF_8),
        )
    saved.manifest.validate()
    CheckedSeasons(saved, saved.manifest.readSnapshot(saved.snapshot)
    )
}.getOrNull()

fun saveSeasonRelease(file: AtomicFile, release: StoredSeasonRelease) {
    val bytes =
        seasonJson.encodeToString(StoredSeasonRelease.serializer(), release).toByteArray(
            Charsets.UTF_8,
        )
    val output = file.startWrite()
    try {
        output.write(bytes)
        file.finishWrite(output)
    } catch (error: IOException) {
        // failWrite discards the partial write, so the file keeps its last completed content, and
        // the error is then rethrown.
        file.failWrite(output)
        throw error
    }
}
