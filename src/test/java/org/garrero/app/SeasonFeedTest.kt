/*
 * Tests for the season catalog and area-rules feeds: reading the bundled assets, accepting newer
 * releases, saving and reloading them through an AtomicFile, and refusing bad ones. Each release
 * is built from a bundled asset with its revision text replaced. Its manifest takes its digest,
 * byte size and record count from that snapshot unless a bad digest is passed in. feed serves each
 * file by its URL's last path segment. Every check runs at the fixed NOW, so when the next check
 * falls due is exact.
 */
package org.garrero.app

import android.content.Context
import android.util.AtomicFile
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

private const val NOW = 1_797_595_200_000L // 2026-12-18T12:00:00Z
/**
 * Milliseconds in one day, used to probe exactly when the next check falls due.
 */
private const val DAY = 86_400_000L
private const val PUBLISHED = "2026-12-01T12:00:00Z"
/**
 * The A revisions are the texts replaced in the bundled assets; the B revisions are the newer
 * releases.
 */
private const val SEASONS_A = "mdc-seasons-2026120100000000000000a1"
private const val SEASONS_B = "mdc-seasons-2026121700000000000000b2"
private const val RULES_A = "mdc-area-rules-2026120100000000000000b1"
private const val RULES_B = "mdc-area-rules-2026121700000000000000c2"

@RunWith(RobolectricTestRunner::class)
class SeasonFeedTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Reads the whole asset and decodes it as UTF-8.
     */
    private fun asset(name: String) = context.assets.open(name).use { it.readBytes().decodeToString() }

    /** Answers each URL with the file named by its last path segment; a missing one as a 404. */
    private fun feed(files: Map<String, String>): (URL, Int) -> ByteArray = { url, _ ->
        files[url.path.substringAfterLast('/')]?.toByteArray() ?: throw ProgramsFeedNotFound()
    }

    /**
     * Returns the thrown exception, or null when the block completes.
     */
    private inline fun <T> failure(block: () -> T) = runCatching(block).exceptionOrNull()

    /** The bundled seasons served as a feed release under [revision]. */
    private fun seasonRelease(revision: String, verifiedAt: String, sha256: String? = null, manifestName: String = "manifest.json"): Map<String, String> {
        // The snapshot names the revision it is served under, and its digest is taken after the
        // replacement.
        val snapshot = asset("season-catalog.json").replace(SEASONS_A, revision)
        val bytes = snapshot.toByteArray()
        val manifest = SeasonManifest(1, 1, revision, PUBLISHED, verifiedAt, "snapshots/$revision.json",
            sha256 ?: ProgramsReleaseValidator.sha256Hex(bytes), bytes.size, readSeasonCatalog(snapshot).size)
        // The snapshot key matches the last segment of payloadPath, which is the lookup feed uses.
        return mapOf(manifestName to seasonJson.encodeToString(SeasonManifest.serializer(), manifest), "$revision.json" to snapshot)
    }

    /** The bundled area rules served as a feed release under [revision]. */
    private fun rulesRelease(revision: String, verifiedAt: String, sha256: String? = null): Map<String, String> {
        val snapshot = asset("season-area-matches.json").replace(RULES_A, revision)
        val bytes = snapshot.toByteArray()
        val manifest = AreaRulesManifest(1, revision, PUBLISHED, verifiedAt, "snapshots/$revision.json",
            sha256 ?: ProgramsReleaseValidator.sha256Hex(bytes), bytes.size, readSeasonAreaMatches(snapshot).size)
        return mapOf("manifest.json" to seasonJson.encodeToString(AreaRulesManifest.serializer(), manifest), "$revision.json" to snapshot)
    }

    @Test fun bundledSeasonsAndAreaRulesRead() {
        val seasons = readSeasonCatalog(asset("season-catalog.json"))
        assertEquals(setOf("hunting", "fishing"), seasons.map { it.kind }.toSet())
        val matches = readSeasonAreaMatches(asset("season-area-matches.json"))
        // Every rule applies to a bundled hunting season and names areas of the bundled catalog.
        assertTrue(matches.isNotEmpty() && matches.all { match -> seasons.any(match::matches) })
        // Rule areas must be among ids 101 to 105.
        assertTrue(matches.flatMap { it.areaIds }.all { it in (101..105).map { id -> "mdc-area:$id" } })
    }

    @Test fun seasonCheckSavesANewerReleaseAndRejectsABadOne() = runBlocking {
        val cache = AtomicFile(File(context.filesDir, "seasons-feed.json"))
        // With nothing saved, a missing current manifest falls back to the previous one, which
        // keeps the release due for another check.
        val first = checkSeasonFeed(null, NOW, feed(seasonRelease(SEASONS_A, "2026-12-10T12:00:00Z", manifestName = "manifest.previous.json")))
        assertFalse(first.release.checkedPrimary)
        assertTrue(first.release.isCheckDue(NOW))
        saveSeasonRelease(cache, first.release)

        val saved = loadSeasonRelease(cache)!!.release
        // A newer revision with a later verifiedAt replaces the saved one, and saving it must
        // round-trip the records.
        val newer = checkSeasonFeed(saved, NOW, feed(seasonRelease(SEASONS_B, "2026-12-17T12:00:00Z")))
        saveSeasonRelease(cache, newer.release)
        val next = loadSeasonRelease(cache)!!
        assertEquals(SEASONS_B, next.release.manifest.revision)
        assertEquals(newer.records, next.records)
        // After a successful check at NOW, the next check is due exactly one DAY later: one
        // millisecond before is not due.
        assertFalse(next.release.isCheckDue(NOW + DAY - 1))
        assertTrue(next.release.isCheckDue(NOW + DAY))

        // A digest that does not match the snapshot, and a verifiedAt older than the saved one.
        assertTrue(failure { checkSeasonFeed(next.release, NOW, feed(seasonRelease(SEASONS_A, "2026-12-18T12:00:00Z", sha256 = "0".repeat(64)))) } is IllegalArgumentException)
        assertTrue(failure { checkSeasonFeed(next.release, NOW, feed(seasonRelease(SEASONS_A, "2026-12-16T12:00:00Z"))) } is IllegalArgumentException)
        // A saved release makes a missing current manifest an error, not a fallback.
        assertTrue(failure { checkSeasonFeed(next.release, NOW, feed(seasonRelease(SEASONS_A, "2026-12-18T12:00:00Z", manifestName = "manifest.previous.json"))) } is ProgramsFeedNotFound)
        // None of the refused checks touched the saved file.
        assertEquals(SEASONS_B, loadSeasonRelease(cache)!!.release.manifest.revision)
    }

    @Test fun areaRulesCheckSavesANewerReleaseAndRejectsABadOne() = runBlocking {
        val cache = AtomicFile(File(context.filesDir, "area-rules-feed.json"))
        val first = checkAreaRulesFeed(null, NOW, feed(rulesRelease(RULES_A, "2026-12-10T12:00:00Z")))
        saveAreaRulesRelease(cache, first.release)
        // The same revision checked again reuses the saved snapshot without fetching it.
        val same = checkAreaRulesFeed(first.release, NOW, feed(rulesRelease(RULES_A, "2026-12-12T12:00:00Z") - "$RULES_A.json"))
        assertEquals(first.matches, same.matches)

        // Feeding the reloaded release, not the one in memory, checks the saved file as the base
        // for the next check.
        val newer = checkAreaRulesFeed(loadAreaRulesRelease(cache)!!.release, NOW, feed(rulesRelease(RULES_B, "2026-12-17T12:00:00Z")))
        saveAreaRulesRelease(cache, newer.release)
        val next = loadAreaRulesRelease(cache)!!
        assertEquals(RULES_B, next.release.manifest.revision)
        assertEquals(newer.matches, next.matches)

        // The area-rules check applies the same refusals as the season check, and the saved B
        // release survives both.
        assertTrue(failure { checkAreaRulesFeed(next.release, NOW, feed(rulesRelease(RULES_A, "2026-12-18T12:00:00Z", sha256 = "0".repeat(64)))) } is IllegalArgumentException)
        assertTrue(failure { checkAreaRulesFeed(next.release, NOW, feed(rulesRelease(RULES_A, "2026-12-16T12:00:00Z"))) } is IllegalArgumentException)
        assertEquals(RULES_B, loadAreaRulesRelease(cache)!!.release.manifest.revision)
    }
}
