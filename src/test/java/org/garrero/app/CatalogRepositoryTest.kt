/*
 * Tests CatalogRepository against an in-memory Room database filled from the bundled areas asset.
 * It covers the import and its counts, text and filter queries, loading one area with its trails,
 * and replacing the catalog through AreasFeedClient. The feed client gets a lambda that returns
 * bytes for each requested URL, so no network is used. The `ids` helper strips the id prefix so
 * expectations read as bare numbers.
 */
package org.garrero.app

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = Room.inMemoryDatabaseBuilder(context, CatalogDatabase::class.java).build()
    /**
     * The trailing lambda returns 1_000L on every call, keeping whatever the repository derives
     * from it the same in every run.
     */
    private val repository = CatalogRepository(db.catalogDao()) { 1_000L }

    @After fun close() = db.close()

    /**
     * The defaults let each call change a single input. Stripping the prefix turns "mdc-area:101"
     * into "101".
     */
    private suspend fun ids(query: String = "", filters: CatalogFilterState = CatalogFilterState(), fix: UserFix? = null, saved: Set<String> = emptySet()) =
        repository.queryAreas(query, filters, fix, saved).items.map { it.id.removePrefix("mdc-area:") }

    @Test fun importsTheBundledCatalogOnce() = runBlocking {
        val meta = repository.ensureCatalog(context)
        assertEquals("mdc-areas-0000000000000000000000a1", meta.revision)
        // The bundled catalog has five areas; three have trails, and there are four trails in all.
        assertEquals(listOf(5, 3, 4), listOf(meta.totalAreaCount, meta.areasWithTrailsCount, meta.totalTrailCount))
        // Of the five areas, only 101 and 102 appear as keys of officialMaps.
        assertEquals(setOf("mdc-area:101", "mdc-area:102"), repository.officialMaps().keys)
        // A second call returns equal metadata, which shows that the import does not run again or
        // rewrite what is stored.
        assertEquals(meta, repository.ensureCatalog(context))
    }

    @Test fun searchesAndFilters() = runBlocking {
        repository.ensureCatalog(context)
        assertEquals(listOf("103"), ids("heron"))
        // Text search matches the county as well as the name: "Boone County" returns areas 101 and
        // 105.
        assertEquals(listOf("101", "105"), ids("Boone County"))
        assertEquals(listOf("102", "103", "105"), ids(filters = CatalogFilterState(activities = setOf(ActivityFilter.FISHING))))
        assertEquals(listOf("101", "102", "104"), ids(filters = CatalogFilterState(trailFilter = TrailFilter.ANY_TRAIL)))
        assertEquals(listOf("102"), ids(filters = CatalogFilterState(trailFilter = TrailFilter.FIVE_PLUS_MILES)))
        assertEquals(listOf("104"), ids(filters = CatalogFilterState(savedOnly = true), saved = setOf("mdc-area:104")))
        val nearColumbia = UserFix(lon = -92.10, lat = 38.87, accuracyMeters = 20f, isApproximateOnly = false)
        // With a location near 38.87, -92.10 and a 25-mile radius, only two areas remain. They are
        // ordered nearest first, 102 before 101.
        assertEquals(listOf("102", "101"), ids(filters = CatalogFilterState(radiusMiles = 25), fix = nearColumbia))
        // A text search with no trails left still reports how many areas matched the text.
        val noTrails = repository.queryAreas("heron", trailsOnly = true)
        assertEquals(0 to 1, noTrails.items.size to noTrails.unfilteredMatchCount)
    }

    @Test fun loadsAnAreaWithItsTrails() = runBlocking {
        repository.ensureCatalog(context)
        val detail = repository.loadAreaDetail("mdc-area:101")!!
        assertEquals("Bluebird Prairie Conservation Area", detail.area.name)
        assertEquals(listOf("Prairie Loop", "Ridge Trail"), detail.trails.map { it.name })
        assertEquals("notice", detail.area.closures!!.single().kind)
        // An unknown id returns null rather than throwing.
        assertNull(repository.loadAreaDetail("mdc-area:999"))
    }

    @Test fun feedRefreshReplacesTheCatalogAndRejectsABadSnapshot() = runBlocking {
        repository.ensureCatalog(context)
        val bundled = context.assets.open("areas-catalog.json").readBytes().decodeToString()
        val revision = "mdc-areas-0000000000000000000000b2"
        // Swapping the revision and renaming Heron Lake makes a successful refresh visible both in
        // the stored metadata and in area 103's name.
        val snapshot = bundled.replace("mdc-areas-0000000000000000000000a1", revision)
            .replace("Heron Lake Conservation Area", "Great Heron Lake Conservation Area").toByteArray()
        // The manifest's byteSize is the real snapshot size, so the two feeds built here differ
        // only in their sha256. Any non-manifest URL must be the manifest's payloadPath under the
        // feed's base URL, or the assertion fails the refresh.
        fun feed(sha256: String) = AreasFeedClient { url, _ ->
            if (url.path.endsWith("manifest.json")) {
                """{"schemaVersion":1,"catalogSchemaVersion":1,"revision":"$revision","publishedAt":"2026-12-01T00:00:00Z",
                "verifiedAt":"2026-12-10T00:00:00Z","payloadPath":"snapshots/$revision.json","sha256":"$sha256",
                "byteSize":${snapshot.size},"areaCount":5,"trailCount":4}""".toByteArray()
            } else {
                assertEquals(URL("https://feeds.example/applications/mooutdoors/areas/snapshots/$revision.json"), url)
                snapshot
            }
        }
        // A 64-character digest other than the snapshot's own makes the refresh throw.
        val badSha = "0".repeat(64)
        assertTrue(runCatching { feed(badSha).refresh(repository, 5_000L) }.isFailure)
        // After the rejected refresh, both the search and the stored revision still show the
        // bundled catalog.
        assertEquals(listOf("103"), ids("heron"))
        assertEquals("mdc-areas-0000000000000000000000a1", db.catalogDao().getMeta()!!.revision)

        // sha256Hex of the exact snapshot bytes makes the manifest agree. lastAreasCheckAt then
        // takes the 5_000L passed to refresh, not the repository's 1_000L.
        val meta = feed(ProgramsReleaseValidator.sha256Hex(snapshot)).refresh(repository, 5_000L)
        assertEquals(revision to 5_000L, meta.revision to meta.lastAreasCheckAt)
        assertEquals("Great Heron Lake Conservation Area", repository.loadAreaDetail("mdc-area:103")!!.area.name)
        // A stored feed verification keeps the bundle from overwriting the newer catalog.
        assertEquals(revision, repository.ensureCatalog(context).revision)
    }
}
