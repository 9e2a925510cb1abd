/*
 * Compose UI tests that launch MainActivity on a tall screen and work the Programs tab: listing,
 * search, filters, location, links and the hand-off to the Areas tab. The rules are ordered so app
 * data is reset and dated feeds are prepared before the activity starts. ProgramsStoredStateTest
 * instead uses an empty compose rule and builds the activity itself, so it can store or withhold a
 * release before launch. The helpers find tabs by being selectable, tap the first clickable node
 * with a text, and wait up to ten seconds for text to appear.
 */
package org.garrero.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Requiring selectability picks out the tab rather than other nodes showing the same word.
 */
private fun ComposeTestRule.tab(name: String) = onNode(hasText(name) and isSelectable())

/**
 * Only fetches nodes, so it never fails while waiting and times out after 10 seconds.
 */
private fun ComposeTestRule.waitForText(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** The Programs tab on the feed stand-in's programs, dated from today and stored before the start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class ProgramsScreenTest {
    @get:Rule(order = 0) val freshData = FreshAppData()
    @get:Rule(order = 1) val datedFeeds = DatedFeeds()
    /**
     * Highest order, so the activity launches only after both data rules have run.
     */
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The same text can be on several clickable nodes; the first one found is clicked.
     */
    private fun tap(text: String) = compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()

    /**
     * Fails if no node, or more than one node, shows the text.
     */
    private fun shows(text: String) = compose.onNodeWithText(text).assertExists()

    private fun openPrograms() {
        compose.tab("Programs").performClick()
        // Waiting for a known program ensures the list has loaded before any assertion.
        compose.waitForText("Winter Bird Walk")
    }

    @Test fun listSearchAndEachFilter() {
        openPrograms()
        // The shown verification date is formatted by listingDate from the prepared feed's
        // verifiedAt.
        shows("Verified ${listingDate(datedFeeds.programs.verifiedAt)}")
        shows("7 upcoming programs")
        compose.onNodeWithText("Listings may be outdated").assertDoesNotExist()

        // Callaway is the county of the ice fishing program's area, named nowhere on its card text.
        compose.onNode(hasSetTextAction()).performTextInput("callaway")
        // The singular "match" is used for a count of one.
        shows("1 match of 7 programs")
        compose.onNodeWithText("Winter Bird Walk").assertDoesNotExist()
        compose.onNodeWithContentDescription("Clear search").performClick()

        // The bird walk is tomorrow, the hike beyond this week; tapping the chip again shows all.
        tap("This week")
        shows("Winter Bird Walk")
        compose.onNodeWithText("Animal Tracks Hike").assertDoesNotExist()
        tap("This week")
        shows("7 upcoming programs")

        tap("Filters")
        // Filters combine with the total as reference: 1 online and 6 in person make up the 7, and
        // 4 need no registration.
        tap("Online")
        shows("1 match of 7 programs")
        tap("In person")
        shows("6 matches of 7 programs")
        tap("No registration")
        shows("4 matches of 7 programs")
        tap("Clear filters")
        shows("7 upcoming programs")
        tap("Done")

        // Near me, at the Bluebird Prairie area: within 25 miles lie it and Cedar Creek.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        tap("Near me")
        // The fix carries current wall-clock and elapsed-realtime stamps, along with a small
        // accuracy radius.
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 38.95
            longitude = -92.3
            accuracy = 5f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(compose.activity.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        shows("2 matches of 7 programs")
        // The fix sits at the Bluebird Prairie area itself, so its distance shows as under 0.1 mi.
        shows("Under 0.1 mi away")
        tap("Clear filters")
        shows("7 upcoming programs")
    }

    @Test fun linksOpenInTheBrowserAndTheAreaLinkOpensTheAreasTab() {
        openPrograms()
        // On a weekend the weekend's online program comes first: the search keeps the bird walk.
        compose.onNode(hasSetTextAction()).performTextInput("bird walk")
        tap("More info")
        // The browser launch is read from the shadow as the activity's next started intent.
        var started = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://mdc.mo.gov/events/winter-bird-walk", started.action to started.dataString)
        compose.onNodeWithContentDescription("Clear search").performClick()
        // With the search cleared, the first Register button belongs to the online program.
        tap("Register")
        started = shadowOf(compose.activity).nextStartedActivity
        assertEquals("https://mdc.mo.gov/events/winter-tree-id-online/register", started.dataString)

        compose.onNodeWithContentDescription("Open Bluebird Prairie Conservation Area").performClick()
        compose.tab("Areas").assertIsSelected()
        // "Share" appearing marks the area detail as loaded.
        compose.waitForText("Share")
        // Back from an area opened from a program returns to Programs.
        compose.onNodeWithContentDescription("Back to programs").performClick()
        compose.tab("Programs").assertIsSelected()
    }
}

/** A release stored before the start whose verification is older than the stale limit. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class ProgramsStoredStateTest {
    @get:Rule(order = 0) val freshData = FreshAppData()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test fun anOldVerificationShowsTheStaleNotice() {
        runBlocking {
            // An offline refresh stores the bundled release, and then its freshness is rewritten
            // to an early verification time past the stale limit.
            val dao = ProgramsDatabase.getInstance(context).programsDao()
            ProgramsFeedClient { _, _ -> throw IOException("offline") }.refresh(ProgramsRepository(dao) { emptyList() }, null, context)
            dao.updateFreshness("2026-01-01T15:00:00Z", 0L, PROGRAMS_SOURCE_BUNDLED)
        }
        // The activity is built only after the stored release has been backdated.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.tab("Programs").performClick()
        compose.waitForText("Listings may be outdated")
        compose.onNodeWithText("Verified Jan 1, 2026").assertExists()
    }

    // Offline nothing is stored yet, and a retry while offline still finds nothing; once online,
    // the check stores the bundled release, verified Dec 16, 2026.
    @Test fun retryFromTheUnavailableState() {
        // Set before launch, so the first check already finds no network.
        freshData.setOnline(false)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.tab("Programs").performClick()
        compose.waitForText("Programs unavailable")
        // A retry while still offline must leave the unavailable state in place.
        compose.onNodeWithText("Try again").performClick()
        compose.onNodeWithText("Programs unavailable").assertExists()
        freshData.setOnline(true)
        // No second tap is made: the wait relies on the app checking again once it is online.
        compose.waitForText("Verified Dec 16, 2026")
    }
}
