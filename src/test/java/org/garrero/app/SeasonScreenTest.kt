/*
 * Robolectric Compose tests drive MainActivity through the Hunting and Fishing tabs: season rows
 * and their date lines, which links may open, area search by text and by a simulated location, a
 * hunting season's area filter, and a manual season check against a local HTTPS feed server. The
 * rule order resets app data, then installs the dated feeds, and only then launches the activity,
 * so the screen starts on prepared data. SeasonCheckTest builds its activity itself, after
 * starting the server and tampering a snapshot, so its first check fails before the served file is
 * restored.
 */
package org.garrero.app

import android.Manifest
import android.content.ActivityNotFoundException
import android.location.Location
import android.location.LocationManager
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.nio.file.Path
import org.garrero.stubs.feed.FeedServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Polls for up to ten seconds until a node containing text as a substring exists, or, with present
 * false, until none does; waitUntil throws on timeout, which fails the test.
 */
private fun ComposeTestRule.waitFor(text: String, present: Boolean = true) =
    waitUntil(10_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == present }

/**
 * Scrolls the scrollable container until a node with this text is composed, so rows further down a
 * lazy list can be found; it fails if there is not exactly one scrollable node.
 */
private fun SemanticsNodeInteractionsProvider.scrollTo(text: String) = onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

/** The Hunting and Fishing tabs on the feed stand-in's seasons and area rules, dated from today, and the bundled catalog. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SeasonScreenTest {
    // Lower order runs outer, so data is reset and dated feeds installed before the compose rule
    // starts MainActivity.
    @get:Rule(order = 0) val freshData = FreshAppData()
    @get:Rule(order = 1) val datedFeeds = DatedFeeds()
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    // Pops the next intent the activity started and returns its data URI, or null if none. Each
    // call consumes one, so each click is checked before the next.
    private fun openedUrl() = shadowOf(compose.activity).nextStartedActivity?.dataString

    // Builds the expected date line the way the screen does: single finds the one season with this
    // title and throws on none or several; the !! throw if either date is null.
    private fun dates(title: String) = datedFeeds.seasons.single { it.title == title }.window
        .let { compose.activity.getString(R.string.season_range, formatSeasonDate(it.startDate!!), formatSeasonDate(it.endDate!!)) }

    @Test fun eachTabListsItsUpcomingSeasonsAndOpensOnlyOfficialPages() {
        compose.tab("Hunting").performClick()
        compose.waitFor("Deer archery")
        compose.onNodeWithText(dates("Deer archery")).assertExists()
        compose.onNodeWithText("Rabbit").assertExists()
        compose.onNodeWithText("Official rules").performClick()
        assertEquals("https://mdc.mo.gov/hunting-trapping/seasons", openedUrl())
        compose.onAllNodesWithText("Details")[0].performClick()
        assertEquals("https://mdc.mo.gov/hunting-trapping/seasons", openedUrl())
        // No feed answers here, so a manual check fails.
        compose.onNodeWithText("Check for updates").performClick()
        compose.waitFor("Couldn't check for updates. Showing saved dates.")
        // Saved seasons stay listed after the failed check.
        compose.scrollTo("Spring turkey")

        compose.tab("Fishing").performClick()
        compose.waitFor("Trout catch-and-release")
        compose.onNodeWithText(dates("Trout catch-and-release")).assertExists()
        // The Fishing tab shows only its own seasons.
        compose.onNodeWithText("Deer archery").assertDoesNotExist()
        compose.onAllNodesWithText("Details")[0].performClick()
        assertEquals("https://mdc.mo.gov/fishing/seasons", openedUrl())

        // Only https pages on mdc.mo.gov open; a launch that finds no browser shows the link error.
        val opened = mutableListOf<String>()
        val linkError = mutableStateOf(false)
        // Records each opened URI; a URI ending in none throws as a launch that finds no browser
        // would.
        val handler = object : UriHandler {
            override fun openUri(uri: String) {
                if (uri.endsWith("none")) throw ActivityNotFoundException()
                opened += uri
            }
        }
        // Rejected in turn: a foreign host, plain http, a host that only begins with the allowed
        // name, and an allowed URL whose launch throws.
        for (url in listOf("https://example.com/seasons", "http://mdc.mo.gov/fishing/seasons", "https://mdc.mo.gov.example.com/seasons", "https://mdc.mo.gov/none")) {
            activitySeasonScreenOpenMdc(handler, linkError, url)
        }
        // Pairing both results checks in one assertion that nothing opened and the error flag is
        // up.
        assertEquals(emptyList<String>() to true, opened to linkError.value)
        // An accepted launch opens the URL and clears the flag that the failed launch had set.
        activitySeasonScreenOpenMdc(handler, linkError, "https://mdc.mo.gov/fishing/seasons")
        assertEquals(listOf("https://mdc.mo.gov/fishing/seasons") to false, opened to linkError.value)
    }

    @Test fun findAreasByTextAndWithinTwentyFiveMilesThenOpenOne() {
        val app = compose.activity.application
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Location comes from the simulated GPS reading, made usable by the granted fine-location
        // permission.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { longitude = -92.10; latitude = 38.87; accuracy = 10f; time = System.currentTimeMillis() },
        )
        compose.tab("Fishing").performClick()
        compose.onNodeWithText("Find areas").performClick()
        // With no query, both areas are listed.
        compose.waitFor("Heron Lake Conservation Area")
        compose.onNodeWithText("Cedar Creek Conservation Area").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("heron")
        // Typing filters by text: the wait ends once Cedar Creek drops out.
        compose.waitFor("Cedar Creek Conservation Area", present = false)
        compose.onNodeWithText("Cole, Osage counties").assertExists()

        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNodeWithText("Near me").performClick()
        // The distance label marks the location filter as applied.
        compose.waitFor("mi away")
        compose.onNodeWithText("Cedar Creek Conservation Area").assertExists()
        // Heron Lake is out of range of the simulated location, so only Cedar Creek is listed.
        compose.onNodeWithText("Heron Lake Conservation Area").assertDoesNotExist()
        compose.onNodeWithText("Cedar Creek Conservation Area").performClick()
        // Opening an area switches to the Areas tab.
        compose.tab("Areas").assertIsSelected()
    }

    @Test fun aHuntingSeasonsFindAreasShowsOnlyTheAreasItsRuleNamesUntilCleared() {
        compose.tab("Hunting").performClick()
        compose.waitFor("Deer archery")
        compose.scrollTo("Spring turkey")
        // Several seasons offer Find areas; onLast takes the last composed one, after the scroll
        // to Spring turkey.
        compose.onAllNodesWithText("Find areas").onLast().performScrollTo().performClick()
        compose.waitFor("Cedar Creek Conservation Area")
        // The label and the missing Bluebird Prairie show the season's area list is applied.
        compose.onNodeWithText("Pilot area list").assertExists()
        compose.onNodeWithText("Bluebird Prairie Conservation Area").assertDoesNotExist()
        compose.onNodeWithText("Clear").performClick()
        compose.waitFor("Bluebird Prairie Conservation Area")
        // Clear drops the filter: Bluebird Prairie returns and the label goes.
        compose.onNodeWithText("Pilot area list").assertDoesNotExist()
    }
}

/**
 * The seasons snapshot that the test tampers and later restores.
 */
private const val SEASONS_SNAPSHOT = "https://feeds.example/applications/mooutdoors/seasons/snapshots/mdc-seasons-2026121500000000000000c3.json"

/** The manual season check over HTTPS to the feed stand-in, on a validated network. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SeasonCheckTest {
    @get:Rule(order = 0) val freshData = FreshAppData()
    /**
     * The empty rule launches nothing, so the server is up and tampered before the activity
     * exists.
     */
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private fun checkForUpdates() {
        // Clicks only once the button is enabled: assertIsEnabled throws until then, and
        // runCatching turns that into false.
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithText("Check for updates").assertIsEnabled() }.isSuccess }
        compose.onNodeWithText("Check for updates").performClick()
    }

    @Test fun aFailedCheckKeepsTheBundledDatesAndTheNextOneUpdatesThem() {
        // Both paths come from system properties and !! fails at once if one is missing; use
        // closes the server even when an assertion fails.
        FeedServer.start(Path.of(System.getProperty("feedServer.files")!!), Path.of(System.getProperty("feedServer.keyStore")!!)).use { server ->
            server.tamper(SEASONS_SNAPSHOT)
            Robolectric.buildActivity(MainActivity::class.java).setup()
            compose.tab("Hunting").performClick()
            checkForUpdates()
            compose.waitFor("Couldn't check for updates. Showing saved dates.")
            compose.onNodeWithText("Dates are from data included with the app.").assertExists()

            // Passing null serves the original file again, which matches its manifest.
            server.serve(SEASONS_SNAPSHOT, null)
            checkForUpdates()
            compose.waitFor("Season dates updated.")
            // A successful check records a last-checked time.
            compose.onNodeWithText("Last checked", substring = true).assertExists()
            compose.scrollTo("Squirrel")
            assertTrue(compose.onAllNodesWithText("Squirrel").fetchSemanticsNodes().isNotEmpty())
        }
    }
}
