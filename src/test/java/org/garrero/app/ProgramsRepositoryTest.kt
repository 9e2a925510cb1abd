package org.garrero.app

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProgramsRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Five areas whose ids and names the repository uses to resolve program locations; only 101 to
     * 104 have programs in the bundled release.
     */
    private val areas = listOf("101" to "Bluebird Prairie Conservation Area", "102" to "Cedar Creek Conservation Area",
        "103" to "Heron Lake Conservation Area", "104" to "Oak Ridge Conservation Area", "105" to "Stony Point Access")
        .map { (id, name) -> AreaIdName("mdc-area:$id", name, null) }
    private val repository = ProgramsRepository(
        Room.inMemoryDatabaseBuilder(context, ProgramsDatabase::class.java).build().programsDao(),
    ) { areas }
    /**
     * Every request throws IOException, standing for an unreachable feed.
     */
    private val offline = ProgramsFeedClient { _, _ -> throw IOException("offline") }

    @Test fun bundledReleaseLoadsOnFirstUseAndSplitsPerArea() = runBlocking {
        // An empty database yields null rather than an empty catalog.
        assertNull(repository.loadStored())
        // The feed is unreachable, yet the bundled release just stored is handed back.
        val catalog = checkNotNull(offline.refresh(repository, null, context))
        assertEquals(PROGRAMS_SOURCE_BUNDLED, catalog.meta.sourceLabel)
        assertEquals(6, catalog.items.size)
        assertEquals(catalog, repository.loadStored())

        val active = catalog.activeAt(epochMs("2026-12-20T12:00:00Z"))
        assertEquals(6, active.allUpcoming.size)
        // Area 105 is absent because no bundled program at that moment is linked to it.
        assertEquals(setOf("mdc-area:101", "mdc-area:102", "mdc-area:103", "mdc-area:104"), active.areaIdsWithActivePrograms)
        val heronLake = active.upcomingByArea.getValue("mdc-area:103")
        assertEquals(2, heronLake.size)
        assertTrue(heronLake.all { it.areaName == "Heron Lake Conservation Area" })
        // The one online program carries no area id, so it appears in allUpcoming but in no area's
        // list.
        assertNull(active.allUpcoming.single { it.locationKind == "online" }.areaId)

        // Once the bird walk has ended, its area has no upcoming programs.
        val later = catalog.activeAt(epochMs("2026-12-28T00:00:00Z"))
        // One program fewer, and area 101 drops out of the set.
        assertEquals(5, later.allUpcoming.size)
        assertTrue("mdc-area:101" !in later.areaIdsWithActivePrograms)
    }

    @Test fun feedCheckReplacesTheReleaseAndRejectsBadOnes() = runBlocking {
        val bundled = checkNotNull(offline.refresh(repository, null, context))
        val bad = "b".repeat(24)
        // Two bad releases: one whose manifest digest does not match the snapshot, and one whose
        // manifest claims two events while the snapshot holds one.
        for (badFeed in listOf(feedServing(bad, sha256 = "0".repeat(64)), feedServing(bad, eventCount = 2))) {
            try {
                badFeed.refresh(repository, bundled, context)
                fail("A rejected release must be reported")
            } catch (expected: IOException) {
            }
            // After each refusal the stored catalog is still the bundled one.
            assertEquals(bundled, repository.loadStored())
        }

        val newer = "a".repeat(24)
        val updated = checkNotNull(feedServing(newer).refresh(repository, bundled, context))
        assertEquals("mdc-programs-$newer", updated.meta.revision)
        assertEquals(PROGRAMS_SOURCE_FEED, updated.meta.sourceLabel)
        // Event links come from the snapshot's eventAreaLinks, mapping the event to area 105.
        assertEquals(listOf("mdc-area:105"), updated.linkedAreasByEvent["mdc-event:2001"])
        // Checked online just now, so the next automatic check is not due and fetches nothing.
        assertSame(updated, offline.refresh(repository, updated, context))
        // The stored revision served again with other bytes is refused, even when forced.
        val changed = feedServing(newer, title = "Changed")
        // force = true skips the due check, so the refusal comes from the changed bytes under an
        // already stored revision.
        val result = repository.checkPublicFeed(changed, System.currentTimeMillis(), force = true)
        assertTrue(result is ProgramsSyncResult.FailedPreservingExisting)
        assertEquals(updated, repository.loadStored())
    }

    /**
     * One event linked to area 105. The title is a parameter so the same revision can be served
     * with different bytes.
     */
    private fun snapshot(hex: String, title: String) = """
        {"schemaVersion":1,"revision":"mdc-programs-$hex","publishedAt":"2026-12-20T15:00:00Z",
         "events":[{"id":"mdc-event:2001","source":{"id":"mdc-events:2001","url":"https://mdc.mo.gov/events/ice-safety",
           "verifiedAt":"2026-12-20T15:00:00Z"},"title":"$title","startAt":"2027-01-23T16:00:00Z",
           "endAt":"2027-01-23T17:00:00Z","timeZone":"America/Chicago","location":{"kind":"onsite","name":"Stony Point Access"},
           "status":"scheduled","registration":{"requirement":"notRequired","availability":"open"}}],
         "eventAreaLinks":[{"eventId":"mdc-event:2001","areaId":"mdc-area:105"}]}
    """.trimIndent()

    /**
     * Defaults are evaluated in order: the snapshot uses hex and title, and sha256 is computed
     * from that snapshot, so a call with defaults serves a consistent release. Overriding sha256
     * or eventCount makes it inconsistent.
     */
    private fun feedServing(
        hex: String,
        title: String = "Ice Safety Talk",
        snapshot: String = snapshot(hex, title),
        sha256: String = ProgramsReleaseValidator.sha256Hex(snapshot.toByteArray()),
        eventCount: Int = 1,
    ): ProgramsFeedClient {
        val manifest = """{"schemaVersion":1,"revision":"mdc-programs-$hex","publishedAt":"2026-12-20T15:00:00Z",
            "verifiedAt":"2026-12-21T15:00:00Z","payloadPath":"snapshots/mdc-programs-$hex.json","sha256":"$sha256","eventCount":$eventCount}"""
        val files = mapOf("manifest.json" to manifest, "snapshots/mdc-programs-$hex.json" to snapshot)
        // The file is looked up by the URL path after "/programs/", and a missing file throws
        // ProgramsFeedNotFound. The second argument is ignored.
        return ProgramsFeedClient { url, _ ->
            files[url.path.substringAfter("/programs/")]?.toByteArray() ?: throw ProgramsFeedNotFound()
        }
    }

    /**
     * Throws if the text does not parse as an instant, so a mistyped date fails the test at once.
     */
    private fun epochMs(iso: String) = checkNotNull(parseIsoInstantEpochMs(iso))
}
