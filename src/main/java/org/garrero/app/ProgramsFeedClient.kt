/*
 * Downloads the programs manifest and snapshot from a fixed HTTPS base address, with size caps,
 * and decides when a new check is due. manifest fetches the JSON text, snapshot checks the parsed
 * manifest before fetching its payload, and both go through the injectable fetch function, which
 * defaults to readPublicFeedBytes. refresh seeds an empty store from the bundled release and then
 * runs the feed check when one is due.
 */
package org.garrero.app

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class ProgramsFeedClient(
    private val fetch: (URL, Int) -> ByteArray = ::readPublicFeedBytes,
) {
    /**
     * Only a 404, surfaced as ProgramsFeedNotFound, triggers the fallback. Other IOExceptions
     * propagate, and a 404 on the fallback propagates too.
     */
    fun manifest(allowFallback: Boolean): String {
        val bytes = try {
            fetch(URL("${PROGRAMS_BASE}manifest.json"), MANIFEST_LIMIT)
        } catch (error: ProgramsFeedNotFound) {
            // A missing current manifest may be replaced by the previous one.
            if (!allowFallback) throw error
            fetch(URL("${PROGRAMS_BASE}manifest.previous.json"), MANIFEST_LIMIT)
        }
        return bytes.toString(Charsets.UTF_8)
    }

    /**
     * require throws IllegalArgumentException unless the revision is mdc-programs- followed by 24
     * lowercase hex digits and the payload path is exactly snapshots/<revision>.json.
     */
    fun snapshot(manifest: ProgramsManifestV1): ByteArray {
        require(manifest.payloadPath == "snapshots/${manifest.revision}.json")
        require(manifest.revision.matches(Regex("mdc-programs-[a-f0-9]{24}")))
        return fetch(URL("$PROGRAMS_BASE${manifest.payloadPath}"), SNAPSHOT_LIMIT)
    }

    /**
     * Returns before itself when the check changed nothing or was not due, and the stored catalog
     * read again when the release changed or nothing was loaded before. A failed check throws
     * unless the bundled release has just filled an empty store.
     */
    suspend fun refresh(
        repository: ProgramsRepository,
        before: StoredProgramsCatalog?,
        context: Context,
    ): StoredProgramsCatalog? {
        val nowMs = System.currentTimeMillis()
        repository.bootstrapIfEmpty(
            nowEpochMs = nowMs,
            readManifest = { context.assets.open("programs-manifest.json").bufferedReader().use { it.readText() } },
            readSnapshotBytes = ProgramsSnapshotReader(context)::invoke,
        )
        val result = ProgramsSyncChecker(repository, this, nowMs, manual = false)()
        val after = if (before == null || result is ProgramsSyncResult.Updated) repository.loadStored() else before
        if (result is ProgramsSyncResult.FailedPreservingExisting && after == before) {
            throw IOException(result.reason)
        }
        return after
    }
}

private const val PROGRAMS_BASE = "https://programs-feed.example/applications/mooutdoors/programs/"

const val PROGRAMS_SOURCE_BUNDLED = "bundled"

const val PROGRAMS_SOURCE_FEED = "online"

private const val MANIFEST_LIMIT = 32 * 1024

private const val SNAPSHOT_LIMIT = 4000000

fun readPublicFeedBytes(url: URL, maxBytes: Int): ByteArray {
    val connection = url.openConnection() as HttpsURLConnection
    try {
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 10000
        connection.readTimeout = 15000
        connection.setRequestProperty("Cache-Control", "no-cache")
        // Redirects are disabled, so a 3xx status falls into the IOException branch.
        when (connection.responseCode) {
            200 -> Unit
            404 -> throw ProgramsFeedNotFound()
            else -> throw IOException("Public feed HTTP ${connection.responseCode}.")
        }
        // A content length of -1 (unknown) passes this check. The loop below then enforces the
        // cap: with a cap of 32768, a buffer of 30000 plus a read of 8192 gives 38192 and throws.
        if (connection.contentLength > maxBytes) throw IOException("Public feed response is too large.")
        return connection.inputStream.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                if (output.size() + read > maxBytes) throw IOException("Public feed response is too large.")
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        }
    } finally {
        connection.disconnect()
    }
}

/**
 * This is one day in milliseconds. A difference of exactly this much, or a negative one, makes a
 * check due.
 */
private const val CHECK_INTERVAL_MS = 86_400_000L

// Due unless the data came from the online feed and was checked within the last interval.
fun isProgramsCheckDue(meta: ProgramsMetaEntity?, nowEpochMs: Long): Boolean =
    meta?.sourceLabel != PROGRAMS_SOURCE_FEED ||
        nowEpochMs - meta.lastCheckedAtEpochMs !in 0 until CHECK_INTERVAL_MS
