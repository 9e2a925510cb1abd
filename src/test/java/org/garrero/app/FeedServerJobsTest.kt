/*
 * Runs the app's real feed clients over HTTPS against the local FeedServer. The server is started
 * from the file and keystore paths in system properties and closed after each test. Each feed test
 * first tampers a snapshot URL so that its sha256 check fails, and asserts that nothing is stored.
 * It then serves that URL again and asserts that the served revision is kept. The last test reads
 * the app-update manifest for the installed debug build.
 */
package org.garrero.app

import android.content.Context
import android.util.AtomicFile
import androidx.core.content.pm.PackageInfoCompat
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.garrero.stubs.feed.FeedServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * These are the revisions that the served files carry. The snapshot URLs match the ones the
 * clients request, so tamper and serve reach the right payloads.
 */
private const val AREAS = "mdc-areas-2026121500000000000000c3"
private const val SEASONS = "mdc-seasons-2026121500000000000000c3"
private const val RULES = "mdc-area-rules-2026121500000000000000c3"
private const val AREAS_SNAPSHOT = "https://feeds.example/applications/mooutdoors/areas/snapshots/$AREAS.json"
private const val SEASONS_SNAPSHOT = "https://feeds.example/applications/mooutdoors/seasons/snapshots/$SEASONS.json"
private const val PROGRAMS = "mdc-programs-2026122000000000000000c3"
private const val PROGRAMS_SNAPSHOT = "https://programs-feed.example/applications/mooutdoors/programs/snapshots/$PROGRAMS.json"
private const val RULES_SNAPSHOT = "https://area-rules.example/applications/mooutdoors/area-rules/snapshots/$RULES.json"

/** The checks through the app's own clients, over HTTPS to the feed stand-in (stubs/feed-server). */
@RunWith(RobolectricTestRunner::class)
class FeedServerJobsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * `!!` fails construction at once if the test run does not set either system property.
     */
    private val server = FeedServer.start(Path.of(System.getProperty("feedServer.files")!!), Path.of(System.getProperty("feedServer.keyStore")!!))

    @After fun stop() = server.close()

    /**
     * Returns the exception thrown by the block, or null, so callers can check its type.
     */
    private inline fun <T> failure(block: () -> T) = runCatching(block).exceptionOrNull()

    @Test fun catalogRefreshStoresTheServedRevision() = runBlocking {
        val db = Room.inMemoryDatabaseBuilder(context, CatalogDatabase::class.java).build()
        val repository = CatalogRepository(db.catalogDao())
        val bundled = repository.ensureCatalog(context).revision
        // A snapshot whose bytes differ from the manifest's sha256 leaves the bundled catalog.
        server.tamper(AREAS_SNAPSHOT)
        // The tampered snapshot makes refresh throw IllegalArgumentException, and the stored
        // revision stays the bundled one.
        assertTrue(failure { AreasFeedClient().refresh(repository, 5_000L) } is IllegalArgumentException)
        assertEquals(bundled, db.catalogDao().getMeta()!!.revision)

        server.serve(AREAS_SNAPSHOT, null)
        // Once the snapshot is served again, the same call stores the server's revision and the
        // 5_000L passed in as lastAreasCheckAt.
        val meta = AreasFeedClient().refresh(repository, 5_000L)
        assertEquals(AREAS to 5_000L, meta.revision to meta.lastAreasCheckAt)
        // Area 103's closure title comes from the served catalog, which confirms that the data was
        // replaced and not only the metadata.
        assertEquals("Boat ramp repairs", repository.loadAreaDetail("mdc-area:103")!!.area.closures!!.single().title)
        db.close()
    }

    @Test fun seasonAndAreaRulesChecksSaveTheServedReleases() = runBlocking {
        val seasons = AtomicFile(File(context.filesDir, "seasons-feed.json"))
        val rules = AtomicFile(File(context.filesDir, "area-rules-feed.json"))
        server.tamper(SEASONS_SNAPSHOT)
        server.tamper(RULES_SNAPSHOT)
        // Both checks throw on their tampered snapshots, and neither file receives a release, so
        // both loads return null.
        assertTrue(failure { checkSeasons(null, seasons) } is IllegalArgumentException)
        assertTrue(failure { refreshAreaRules(null, 5_000L, rules) } is IllegalArgumentException)
        assertNull(loadSeasonRelease(seasons))
        assertNull(loadAreaRulesRelease(rules))

        server.serve(SEASONS_SNAPSHOT, null)
        server.serve(RULES_SNAPSHOT, null)
        // With the snapshots served again, each check writes its release to the AtomicFile that
        // the loads read back.
        checkSeasons(null, seasons)
        refreshAreaRules(null, 5_000L, rules)
        assertEquals(SEASONS, loadSeasonRelease(seasons)!!.release.manifest.revision)
        assertEquals(RULES, loadAreaRulesRelease(rules)!!.release.manifest.revision)
    }

    @Test fun programsCheckStoresTheServedRelease() = runBlocking {
        val repository = ProgramsRepository(Room.inMemoryDatabaseBuilder(context, ProgramsDatabase::class.java).build().programsDao()) { emptyList() }
        // A snapshot that fails its sha256 leaves the bundled release just stored.
        server.tamper(PROGRAMS_SNAPSHOT)
        // With no earlier release, the call still returns a result labelled as bundled, so a
        // failing feed does not leave the repository empty.
        val bundled = checkNotNull(ProgramsFeedClient().refresh(repository, null, context))
        assertEquals(PROGRAMS_SOURCE_BUNDLED, bundled.meta.sourceLabel)

        server.serve(PROGRAMS_SNAPSHOT, null)
        // The bundled result is passed as the earlier release. What comes back is labelled as
        // coming from the feed, and loadStored returns the same value.
        val served = checkNotNull(ProgramsFeedClient().refresh(repository, bundled, context))
        assertEquals(PROGRAMS to PROGRAMS_SOURCE_FEED, served.meta.revision to served.meta.sourceLabel)
        assertEquals(served, repository.loadStored())
    }

    @Test fun updateManifestIsReadForTheDebugBuild() {
        // This is the version code installed under Robolectric, the baseline for both the newer
        // check and the notes.
        val installed = PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
        val update = AppUpdateManifest.read(AppUpdateClient().manifest())
        assertEquals(context.packageName, update.applicationId)
        assertTrue(update.isNewerThan(installed))
        // Only the notes above the installed version are returned, newest first: versions 3 and 2.
        assertEquals(listOf(3L, 2L), update.notesSince(installed).map { it.versionCode })
    }
}
