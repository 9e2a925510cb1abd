/*
 * Robolectric Compose tests cover the settings sheet: manual area, program and app-update checks
 * against a local HTTPS feed server, the update notice shown once, and checks that fail with no
 * feed or no network. Each class uses an empty compose rule and builds MainActivity itself, so a
 * test can tamper or restore served files, change the installed version code or bind its own
 * socket before the app starts. SettingsSheetTest starts one FeedServer for each test instance and
 * closes it after each test. The last test binds port 443 itself to hold a programs request open
 * and then go offline.
 */
package org.garrero.app

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Path
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.garrero.stubs.feed.FeedServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Unlike the season tests' helper, this matches whole text only, as hasText does by default.
 */
private fun ComposeTestRule.awaitText(text: String) = waitUntil(10_000) {
    onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
}

/**
 * Waits for On this device so later steps find the sheet's content composed.
 */
private fun ComposeTestRule.openSettings() {
    onNodeWithContentDescription("Settings").performClick()
    awaitText("On this device")
}

/** The sheet with the feed stand-in serving: updated catalog and programs, and app updates. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class SettingsSheetTest {
    @get:Rule(order = 0) val freshData = FreshAppData()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    /**
     * Starts when JUnit builds the instance, before any rule runs; start retries for up to 120
     * one-second waits while port 443 is busy.
     */
    private val server = FeedServer.start(Path.of(System.getProperty("feedServer.files")!!), Path.of(System.getProperty("feedServer.keyStore")!!))

    /**
     * Closing after each test frees port 443 for the next instance's server.
     */
    @After fun stop() = server.close()

    private fun awaitText(text: String) = compose.awaitText(text)

    @Test fun manualChecksUpdateTheCatalogAndProgramsAndReportTheAppBuild() {
        // The automatic checks at the start fail on snapshots whose bytes differ from their manifests.
        val areas = "https://feeds.example/applications/mooutdoors/areas/snapshots/mdc-areas-2026121500000000000000c3.json"
        val programs = "https://programs-feed.example/applications/mooutdoors/programs/snapshots/mdc-programs-2026122000000000000000c3.json"
        server.tamper(areas)
        server.tamper(programs)
        // Starting after the tampering makes the start-up checks meet bad bytes.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.awaitText("Bluebird Prairie Conservation Area")
        // hasClickAction selects the Programs tab rather than other Programs text.
        compose.onNode(hasText("Programs") and hasClickAction()).performClick()
        compose.awaitText("Verified Dec 16, 2026")
        compose.openSettings()
        // Areas still come from the bundled data, because the start-up check failed.
        compose.onNodeWithText("Included with the app").assertExists()
        // Both files now match their manifests, so manual checks can succeed.
        server.serve(areas, null)
        server.serve(programs, null)
        compose.onNodeWithText("Check for program updates").performClick()
        awaitText("Programs updated.")
        // After the update, programs are reported as coming from the online feed.
        compose.onNodeWithText("Online feed").assertExists()
        compose.onNodeWithText("Check for area updates").performClick()
        awaitText("Areas updated.")
        compose.onNodeWithText("Areas verified").assertExists()
        compose.onNodeWithText("Installed: version 1.0 (build 1)").performScrollTo()
        // Installed build 1 is older than the served build, so the check reports a new version.
        compose.onNodeWithText("Check for updates").performScrollTo().performClick()
        awaitText("A new version of the app is available.")
    }

    @Test fun anInstalledBuildAsNewAsTheServedOneIsCurrent() {
        val context = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>()
        // Raising the installed version code to 3 makes it equal to the served build 3, so the
        // check finds nothing newer.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).longVersionCode = 3
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.openSettings()
        compose.onNodeWithText("Check for updates").performScrollTo().performClick()
        awaitText("You have the latest version.")
    }

    @Test fun theUpdateNoticeShowsOnceAndLeadsToTheUpdate() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The notice offers View on the first launch.
        awaitText("View")
        compose.onNodeWithText("View").performClick()
        compose.onNodeWithText("Version 1.2.0 (build 3)", substring = true).performScrollTo()
        compose.onNodeWithText("What's new").performScrollTo()
        compose.onNodeWithText("Download update").performScrollTo().performClick()
        // Taken from the first activity, which started the download link.
        val intent = shadowOf(first.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(
            "https://updates.example/applications/mooutdoors/android/missourip-outdoors-app-debug.apk?build=3",
            intent.dataString,
        )
        // Destroying the first activity lets the second launch start as a fresh one, as a reopened
        // app would.
        first.pause().stop().destroy()

        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.waitForIdle()
        // Idling, then sleeping a second, then idling again leaves time for a late notice, so its
        // absence is not read too early.
        Thread.sleep(1_000)
        compose.waitForIdle()
        compose.onNodeWithText("View").assertDoesNotExist()
    }
}

/** The sheet without the feed stand-in: the bundled facts, failed checks and the saved count. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class SettingsSheetOfflineFeedTest {
    @get:Rule(order = 0) val freshData = FreshAppData()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test fun showsTheBundledFactsFailedChecksAndTheSavedCount() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.awaitText("Bluebird Prairie Conservation Area")
        // Opening an area and waiting for Share shows its details have loaded before Save.
        compose.onNodeWithText("Bluebird Prairie Conservation Area").performClick()
        compose.awaitText("Share")
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithContentDescription("Back to results").performClick()
        compose.openSettings()
        for (fact in listOf("Offline area list", "Published", "4 trails in 3 areas", "Included with the app")) {
            compose.onNodeWithText(fact).assertExists()
        }
        compose.onNodeWithText("Saved areas").assertExists()
        // The saved count reads exactly 1 after the single save.
        compose.awaitText("1")
        // No feed answers: each check fails and keeps what is shown.
        compose.onNodeWithText("Check for area updates").performClick()
        compose.awaitText("Couldn't check for updates. Showing saved areas.")
        compose.onNodeWithText("Check for program updates").performClick()
        compose.awaitText("Couldn't check for updates. Showing saved programs.")
        // Offline, a check reports failed at once.
        freshData.setOnline(false)
        // The sheet is closed and reopened from the Programs tab, so the check runs after going
        // offline.
        compose.onNodeWithContentDescription("Close settings").performClick()
        compose.onNode(hasText("Programs") and hasClickAction()).performClick()
        compose.openSettings()
        compose.onNodeWithText("Check for program updates").performClick()
        compose.awaitText("Couldn't check for updates. Showing saved programs.")
    }

    @Test fun aManualProgramsCheckCutShortByGoingOfflineStillEnds() {
        // A feed host that drops every call, except that once armed it holds the programs feed's.
        ServerSocket(443, 50, InetAddress.getByName("127.0.0.1")).use { feed ->
            val held = LinkedBlockingQueue<Socket>()
            // dropped counts programs calls closed before arming; held keeps armed calls open
            // without answering them.
            val dropped = AtomicInteger()
            val armed = AtomicBoolean(false)
            // Daemon, so the thread does not keep the JVM alive; runCatching ends the loop quietly
            // when use closes the socket and accept throws.
            thread(isDaemon = true) {
                runCatching {
                    while (true) {
                        val call = feed.accept()
                        // The first read carries the TLS ClientHello, whose server name is plain
                        // text; ISO_8859_1 maps each byte to one character, and a read of -1 at
                        // end of stream becomes an empty string.
                        val hello = ByteArray(2048).let { String(it, 0, call.getInputStream().read(it).coerceAtLeast(0), Charsets.ISO_8859_1) }
                        when {
                            "programs-feed.example" !in hello -> call.close()
                            // An armed programs call is queued and never answered, so the app's
                            // request hangs.
                            armed.get() -> held.add(call)
                            else -> call.close().also { dropped.incrementAndGet() }
                        }
                    }
                }
            }
            Robolectric.buildActivity(MainActivity::class.java).setup()
            compose.awaitText("Bluebird Prairie Conservation Area")
            compose.openSettings()
            // A dropped call shows the app's start-up programs check has already tried and failed.
            compose.waitUntil(10_000) { dropped.get() > 0 }
            compose.waitUntil(10_000) {
                compose.onAllNodes(hasText("Check for program updates") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
            }
            armed.set(true)
            compose.onNodeWithText("Check for program updates").performClick()
            // A held socket shows the manual check's request reached the host and is hanging.
            compose.waitUntil(10_000) { held.isNotEmpty() }
            compose.awaitText("Checking for program updates…")
            // Going offline while the request hangs must still end the check with the failure
            // message.
            freshData.setOnline(false)
            compose.awaitText("Couldn't check for updates. Showing saved programs.")
            // Held sockets are closed here; the listening socket is closed when use ends.
            held.forEach { it.close() }
        }
    }
}
