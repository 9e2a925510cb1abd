package org.garrero.app

import android.content.Context
import android.util.AtomicFile
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.URL
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.garrero.stubs.feed.FeedServer
import org.junit.rules.ExternalResource

/**
 * For the tests whose assertions rest on dates: stores the feed stand-in's programs, seasons and
 * area rules, dated from the run's clock as the stand-in serves them, through the app's own checks
 * before MainActivity starts (no server runs: the checks read the filled files). Each counts as a
 * check just made, so the start does not check again. The bundled assets keep their dates.
 * Goes after FreshAppData.
 */
class DatedFeeds : ExternalResource() {
    private val files = FeedServer.read(Path.of(System.getProperty("feedServer.files")!!))
    lateinit var programs: ProgramsMetaEntity
    lateinit var seasons: List<SeasonRecord>

    private fun fetch(url: URL, @Suppress("UNUSED_PARAMETER") maxBytes: Int) = files[url.host + url.path] ?: throw ProgramsFeedNotFound()

    override fun before() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val now = System.currentTimeMillis()
        val stored = ProgramsRepository(ProgramsDatabase.getInstance(context).programsDao()) { emptyList() }
            .checkPublicFeed(ProgramsFeedClient(::fetch), now, force = true)
        programs = (stored as ProgramsSyncResult.Updated).meta
        val checked = checkSeasonFeed(null, now, ::fetch)
        saveSeasonRelease(AtomicFile(File(context.filesDir, "seasons-feed.json")), checked.release)
        seasons = checked.records
        saveAreaRulesRelease(AtomicFile(File(context.filesDir, "area-rules-feed.json")), checkAreaRulesFeed(null, now, ::fetch).release)
    }
}
