/*
 * Drives the area details screen in MainActivity under Robolectric, opening each area from its
 * card in the Areas list. Fresh app data and dated feeds are set up before the activity launches.
 * Saves are checked in the user-data database and outgoing intents through the activity's shadow.
 * The last test renders the programs section alone.
 */
package org.garrero.app

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Area details opened from the Areas list, the way a tap on an area's card opens them. */
@RunWith(RobolectricTestRunner::class)
class AreaDetailsTest {
    /**
     * Lower order runs outer, so data and feeds are in place before the activity rule launches
     * MainActivity.
     */
    @get:Rule(order = 0) val freshData = FreshAppData()
    @get:Rule(order = 1) val datedFeeds = DatedFeeds()
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Polls for up to ten seconds until at least one node in the merged tree shows exactly this
     * text.
     */
    private fun awaitText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Bluebird's card marks the list as loaded; the first lazy list is scrolled until the named
     * card is composed, and Share appearing marks the details as open.
     */
    private fun open(name: String) {
        awaitText(BLUEBIRD)
        compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(name))
        compose.onNodeWithText(name).performClick()
        awaitText("Share")
    }

    /**
     * onNode needs exactly one match, so this relies on the screen having a single scroll
     * container at that moment.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))

    /**
     * Reads saved ids straight from the database, blocking the test thread, so saves are checked
     * where they land.
     */
    private fun savedIds() = runBlocking { SavedAreasRepository(UserDataDatabase.getInstance(app).savedAreaDao()).loadSavedIds() }

    @Test fun opensWithItsFactsSavesAndUnsavesAndGoesBackToTheList() {
        open(BLUEBIRD)
        val facts = listOf("Boone County", "Active notices", "Prescribed burn", "4 a.m. to 10 p.m. daily", "Hiking", "Hunting",
            "Parking lot", "Privy", "Deer and turkey hunting under statewide regulations.")
        facts.forEach(::scrollTo)
        // The trails section joins the details: a trail picked in its list is selected.
        scrollTo("Ridge Trail")
        // The selectable matcher singles out the row in the trail list from other nodes with the
        // same text.
        compose.onNode(hasText("Ridge Trail") and isSelectable()).performClick().assertIsSelected()
        scrollTo(BLUEBIRD)
        compose.onNodeWithText("Save").performClick()
        // Saving completes asynchronously, so the test waits for the stored set rather than
        // checking once.
        compose.waitUntil(5_000) { savedIds() == setOf("mdc-area:101") }
        compose.onNodeWithText("Saved").performClick()
        compose.waitUntil(5_000) { savedIds().isEmpty() }

        compose.onNode(hasScrollAction()).performScrollToIndex(0)
        compose.onNodeWithContentDescription("Back to results").performClick()
        compose.onNodeWithText("Share").assertDoesNotExist()
        compose.onNodeWithText(BLUEBIRD).assertExists()
    }

    @Test fun directionsShareAndTheOfficialPageStartTheirApps() {
        open(BLUEBIRD)
        // nextStartedActivity hands back started intents one at a time in order, so each click is
        // checked against its own intent.
        val activity = shadowOf(compose.activity)
        compose.onNodeWithText("Directions").performClick()
        val directions = activity.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, directions.action)
        // The geo URI carries the coordinates to six decimals twice, then the area name
        // percent-encoded in parentheses.
        assertEquals("geo:38.950000,-92.300000?q=38.950000,-92.300000(Bluebird%20Prairie%20Conservation%20Area)", directions.dataString)

        compose.onNodeWithText("Share").performClick()
        val chooser = activity.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared text is the name, county and official page, one per line.
        assertEquals("$BLUEBIRD\nBoone County\n$BLUEBIRD_PAGE", send.getStringExtra(Intent.EXTRA_TEXT))

        scrollTo("Official area page")
        compose.onNodeWithText("Official area page").performClick()
        assertEquals(BLUEBIRD_PAGE, activity.nextStartedActivity.dataString)

        // Stony Point Access has no location: no directions, and no distance to measure.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        open("Stony Point Access")
        compose.onNodeWithText("Directions aren't available for this area.").assertExists()
        compose.onNodeWithText("Directions").assertDoesNotExist()
        compose.onNodeWithText("Show distance").assertDoesNotExist()
    }

    @Test fun measuresTheDistanceFromAFreshFixAndListsUpcomingPrograms() {
        // Granted up front so location access is already allowed when Show distance is clicked.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        open(BLUEBIRD)
        compose.onNodeWithText("Show distance").performClick()
        compose.waitForIdle()
        // Stamped with the current wall and elapsed-realtime clocks so the fix counts as fresh.
        val here = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 38.90
            longitude = -92.30
            accuracy = 5f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(here)
        // The fix sits 0.05 degrees of latitude south of Bluebird at 38.95, about 0.05 × 69 ≈ 3.45
        // miles, shown rounded as 3.5.
        awaitText("About 3.5 mi away")
        compose.onNodeWithText("Straight-line distance from your location").assertExists()
        // Stopping swaps the readout back for the Show distance button.
        compose.onNodeWithText("Stop").performClick()
        compose.onNodeWithText("Show distance").assertExists()

        // The bird walk is Bluebird Prairie's one upcoming program; its header folds the list.
        scrollTo("Winter Bird Walk")
        compose.onNodeWithText("Upcoming programs").performClick()
        compose.onNodeWithText("Winter Bird Walk").assertDoesNotExist()
    }

    // No bundled area has more than three upcoming programs, so the list is shown here on its own.
    @Test fun moreThanThreeUpcomingProgramsShowThreeUntilShowAll() {
        // Four programs, ids e0 to e3, each starting 86,400,000 ms (one day) after the previous,
        // all at Stony Point Access.
        val programs = List(4) { i ->
            ProgramListItem("e$i", "Walk $i", "2027-01-0${i + 1}T15:00:00Z", null, 1_798_815_600_000L + i * 86_400_000L, null,
                "onsite", "Stony Point Access", "scheduled", "notRequired", "open", "https://mdc.mo.gov/events/$i", null,
                "2026-12-15T15:00:00Z")
        }
        compose.runOnUiThread {
            // Replaces MainActivity's content on the UI thread; showAll lives here because the
            // section takes it as a value and reports taps through the toggle lambda.
            compose.activity.setContent {
                var showAll by remember { mutableStateOf(false) }
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    AreaUpcomingProgramsSection(programs, null, 0L, showAll, { showAll = !showAll })
                }
            }
        }
        compose.onNodeWithText("Walk 3").assertDoesNotExist()
        // The button may sit below the visible area, so it is scrolled into view before the click.
        compose.onNodeWithText("Show all 4 programs").performScrollTo().performClick()
        compose.onNodeWithText("Walk 3").assertExists()
        compose.onNodeWithText("Show fewer").assertExists()
    }

    private companion object {
        const val BLUEBIRD = "Bluebird Prairie Conservation Area"
        const val BLUEBIRD_PAGE = "https://mdc.mo.gov/discover-nature/places/bluebird-prairie"
    }
}
