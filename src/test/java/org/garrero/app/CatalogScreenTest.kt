/*
 * Launches MainActivity with Robolectric on a 1400dp-tall screen and works the Areas tab through
 * its UI. It covers search, filter chips, the Near me list, map pins and the retry after a failed
 * load. `launch` marks the default network inactive before setup. FreshAppData runs first to reset
 * the singletons. assertListed recovers on-screen order by sorting the known area names by each
 * node's top edge. Location and saved-area data are seeded before launch, so the first load
 * already sees them.
 */
package org.garrero.app

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Areas tab on the bundled catalog, offline so that no feed check replaces it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class CatalogScreenTest {
    @get:Rule(order = 0) val freshData = FreshAppData()
    /**
     * An empty rule launches nothing: each test starts MainActivity itself through `launch`, and
     * the rule only finds its composition.
     */
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * These are the catalog's five area names, in the order the unfiltered list shows them.
     */
    private val bluebird = "Bluebird Prairie Conservation Area"
    private val cedar = "Cedar Creek Conservation Area"
    private val heron = "Heron Lake Conservation Area"
    private val oak = "Oak Ridge Conservation Area"
    private val stony = "Stony Point Access"

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).also {
        // This runs before setup, so the activity's very first network read sees no active default
        // network. That comes after FreshAppData has marked the network online.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        it.setup()
    }.get()

    /**
     * Waits up to 10 seconds for at least one node with the text. If none appears, waitUntil
     * throws and the test fails.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** The areas listed, top to bottom, once they equal [expected] or the wait runs out. */
    private fun assertListed(vararg expected: String) {
        // Each name that has a node is paired with the top edge of its first node, and the pairs
        // are sorted. Names not on screen drop out, so a list showing only Heron gives [heron].
        fun listed() = listOf(bluebird, cedar, heron, oak, stony)
            .mapNotNull { name -> compose.onAllNodesWithText(name).fetchSemanticsNodes().firstOrNull()?.let { name to it.boundsInRoot.top } }
            .sortedBy { it.second }.map { it.first }
        // runCatching swallows the timeout, so the assertEquals below reports the expected and
        // actual lists instead of a bare timeout.
        runCatching { compose.waitUntil(10_000) { listed() == expected.toList() } }
        assertEquals(expected.toList(), listed())
    }

    /**
     * onNode needs exactly one match, so this relies on the search field being the screen's only
     * text input.
     */
    private fun search(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)

    /**
     * Matching the Checkbox role picks the chip out of any other node with the same label.
     */
    private fun chip(label: String) = compose.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox))

    @Test fun listsSearchesByNameAndCountyAndOpensAnArea() {
        launch()
        assertListed(bluebird, cedar, heron, oak, stony)
        search("heron")
        assertListed(heron)
        // Matching ignores case: "boone" finds the two Boone County areas, 101 and 105.
        search("boone")
        assertListed(bluebird, stony)
        search("zzz")
        waitFor("No areas match your search.")
        search("")
        assertListed(bluebird, cedar, heron, oak, stony)
        // A card selects its area: the catalog gives way to the area's details.
        compose.onNodeWithText(heron).performClick()
        compose.onNodeWithText("Search areas").assertDoesNotExist()
    }

    @Test fun filtersByActivityTrailsAndSavedThenClears() {
        // Area 102 is saved through the user-data database before launch, so the Saved chip shows
        // a count of 1 the first time it appears.
        runBlocking { SavedAreasRepository(UserDataDatabase.getInstance(app).savedAreaDao()).setSaved("mdc-area:102", true) }
        launch()
        waitFor("Saved (1)")
        chip("Saved (1)").performClick()
        assertListed(cedar)
        // The second click unchecks Saved, so only the filters chosen next apply.
        chip("Saved (1)").performClick()
        compose.onNodeWithText("Filters").performClick()
        chip("Fishing").performClick()
        compose.onNodeWithText("Done").performClick()
        // Fishing keeps three areas. "With trails" then leaves only Cedar Creek, and the Filters
        // button counts the two active filters.
        assertListed(cedar, heron, stony)
        chip("With trails").performClick()
        assertListed(cedar)
        compose.onNodeWithText("Filters (2)").performClick()
        chip("Under 2 mi").performClick()
        compose.onNodeWithText("Done").performClick()
        // Adding "Under 2 mi" on top of the other filters leaves no area, and the trail filter
        // stays listed as a summary label.
        waitFor("No areas match your filters.")
        compose.onNodeWithText("Trails: Under 2 mi").assertExists()
        // Several nodes carry this label on the empty result, and onFirst picks one of them.
        compose.onAllNodesWithText("Clear filters").onFirst().performClick()
        assertListed(bluebird, cedar, heron, oak, stony)
    }

    @Test fun nearMeListsTheAreasWithinTheRadiusClosestFirst() {
        // The permission, the enabled provider and the location are all set before launch, so the
        // app can read a location as soon as it starts. elapsedRealtimeNanos is set to now
        // alongside the wall-clock time.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        locationManager.setLocationEnabled(true)
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locationManager.simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                longitude = -92.10
                latitude = 38.87
                accuracy = 10f
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            },
        )
        launch()
        waitFor("Near me")
        chip("Near me").performClick()
        // Within the 25-mile radius only two areas remain, nearest first. One card reads "About 12
        // mi away".
        assertListed(cedar, bluebird)
        compose.onNodeWithText("About 12 mi away").assertExists()
        compose.onNodeWithText("Within 25 mi").assertExists()
    }

    @Test fun mapShowsPinsAndTappingOneShowsItsArea() {
        val activity = launch()
        waitFor("Map")
        chip("Map").performClick()
        // Four areas have a location and get a pin. The one without a location is counted instead.
        waitFor("4 of 5 areas are on the map. 1 area has no location.")
        waitFor("Tap a pin to see the area.")
        // Returns the first MapView found depth first, or null when the tree has none.
        fun View.find(): MapView? = this as? MapView ?: (this as? ViewGroup)?.let { group ->
            (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find() }
        }
        val mapView = activity.window.decorView.find()!!
        var map: MapLibreMap? = null
        // waitForIdle runs the looper task that delivers the map, so `map!!` below is set.
        mapView.getMapAsync { map = it }
        compose.waitForIdle()
        // The pin at 38.85, -92.05 is Cedar Creek's, so tapping it narrows the list to that area.
        val pin = map!!.projection.toScreenLocation(LatLng(38.85, -92.05))
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            mapView.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, pin.x, pin.y, 0))
        }
        assertListed(cedar)
        compose.onNodeWithText(cedar).performClick()
        compose.onNodeWithText("Search areas").assertDoesNotExist()
    }

    @Test fun retriesAFailedLoad() {
        // A folder where the saved-areas database goes makes the first load fail. (A catalog
        // database that cannot open fails the programs check too, outside any catch.)
        val databaseFile = app.getDatabasePath("garrero_user_data.db").apply { mkdirs() }
        launch()
        waitFor("Areas unavailable")
        // The directory is empty, so delete removes it and the retry can create the database.
        databaseFile.delete()
        compose.onNodeWithText("Try again").performClick()
        assertListed(bluebird, cedar, heron, oak, stony)
    }
}
