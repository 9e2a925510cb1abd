/*
 * Shows only the AreaTrailsSection composable for Bluebird Prairie, loaded from the bundled
 * catalog into an in-memory Room database, and drives it the way a user would. The composable
 * reads the test's Compose state fields `online` and `offlineMaps`, so assigning them mid-test
 * recomposes it without a relaunch. Helpers find the one MapView in the activity's view tree and
 * get its MapLibreMap by idling the main looper. Other helpers check the camera target and the
 * window's keep-screen-on flag. FreshAppData runs before the compose rule launches MainActivity,
 * so each test starts from reset singletons and a network marked online.
 */
package org.garrero.app

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import androidx.room.Room
import androidx.test.espresso.Espresso
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AreaTrailsSectionTest {
    /**
     * Order 0 puts this rule's reset of the process-wide singletons, and its online network, ahead
     * of the order-1 rule that launches MainActivity.
     */
    @get:Rule(order = 0) val freshData = FreshAppData()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Lazy because `compose.activity` exists only once the compose rule has launched the activity.
     * An in-memory database keeps nothing between tests.
     */
    private val db by lazy { Room.inMemoryDatabaseBuilder(compose.activity, CatalogDatabase::class.java).build() }
    /**
     * Both are Compose state, so the setContent lambda that reads them recomposes whenever a test
     * assigns a new value. They start online, with a controller that reports no saved map.
     */
    private var online by mutableStateOf(true)
    private var offlineMaps by mutableStateOf<OfflineMapController>(NoOpOfflineMapController)

    /**
     * Both tests build the database through showBluebird, so this always closes a live instance.
     */
    @After fun close() = db.close()

    // Bluebird Prairie (mdc-area:101) from the bundled catalog: a boundary, a location, two trails.
    private fun showBluebird() {
        // ensureCatalog first fills the empty database from the bundled asset. The `!!` fails the
        // test at once if area 101 is missing from it.
        val detail = runBlocking {
            CatalogRepository(db.catalogDao()).run { ensureCatalog(compose.activity); loadAreaDetail("mdc-area:101")!! }
        }
        // Replaces MainActivity's own screen with just this section. Because `online` and
        // `offlineMaps` are read inside the lambda, later assignments reach the composable.
        compose.activity.setContent { AreaTrailsSection(detail.area, detail.trails, offlineMaps, online) }
        compose.waitForIdle()
    }

    /**
     * Searches the view tree depth first. A MapView returns itself without looking inside it, and
     * a view that is not a ViewGroup yields an empty list.
     */
    private fun View.mapViews(): List<MapView> =
        if (this is MapView) listOf(this) else (this as? ViewGroup)?.children?.flatMap { it.mapViews() }?.toList().orEmpty()

    /**
     * `single()` makes the test fail if the screen shows no map or more than one.
     */
    private fun mapView() = compose.activity.window.decorView.mapViews().single()

    /**
     * getMapAsync hands over the map through a callback posted to the main looper. Robolectric's
     * looper is paused, so idling it runs that callback before `map!!` is read.
     */
    private fun MapView.map(): MapLibreMap {
        var map: MapLibreMap? = null
        getMapAsync { map = it }
        shadowOf(Looper.getMainLooper()).idle()
        return map!!
    }

    /**
     * A tolerance of 1e-6 degrees is about a tenth of a metre, which is enough to absorb rounding
     * in the camera's projection.
     */
    private fun assertCameraOn(map: MapLibreMap, lat: Double, lon: Double) {
        assertEquals(lat, map.cameraPosition.target!!.latitude, 1e-6)
        assertEquals(lon, map.cameraPosition.target!!.longitude, 1e-6)
    }

    /**
     * waitForIdle lets a pending recomposition apply the window flag first. The infix `and` binds
     * tighter than `!=`, so the flag is masked before the comparison with zero.
     */
    private fun keepsScreenOn(): Boolean {
        compose.waitForIdle()
        return compose.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
    }

    @Test fun selectsTrailsFromTheListAndTheMapAndShowsAllAndUsesASavedMapOffline() {
        showBluebird()
        // The map's accessible description names the area and counts its mapped trails: two here.
        assertEquals("Map of Bluebird Prairie Conservation Area showing 2 mapped trails.", mapView().contentDescription)
        // `isSelectable` narrows each match to the node that carries selection state, which is
        // what assertIsSelected reads.
        val prairie = compose.onNode(hasText("Prairie Loop") and isSelectable())
        val ridge = compose.onNode(hasText("Ridge Trail") and isSelectable())
        // performClick returns the same interaction, so the assertion applies to the row just
        // clicked.
        prairie.performClick().assertIsSelected()
        compose.onNodeWithText("Show all").performClick()
        prairie.assertIsNotSelected()

        // A tap on the Ridge Trail line selects it.
        val point = mapView().map().projection.toScreenLocation(LatLng(38.955, -92.304))
        // A DOWN and then an UP at one point, sent straight to the MapView, form a tap that
        // bypasses Compose's test input.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            mapView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, point.x, point.y, 0))
        }
        // Selecting from the map also updates the list: Ridge is selected and Prairie stays
        // cleared.
        ridge.assertIsSelected()
        prairie.assertIsNotSelected()
        compose.onNodeWithText("Show all").performClick()
        ridge.assertIsNotSelected()

        // Offline, the blank canvas is badged "Offline"; with the area's map saved, the basemap is used.
        online = false
        compose.onNodeWithText("Offline").assertExists()
        // Delegating keeps every other no-op behaviour and overrides only hasDownloadedMap. A new
        // object is a new state value, so the section recomposes with the saved-map badge.
        offlineMaps = object : OfflineMapController by NoOpOfflineMapController {
            override fun hasDownloadedMap(areaId: String) = true
        }
        compose.onNodeWithText("Offline map").assertExists()
    }

    @Test fun myLocationRecentersAndTheFullScreenMapFollowsKeepsTheScreenOnAndClosesOnBack() {
        // The permission and an enabled GPS provider are in place before the section appears, so
        // the location button can start updates at once.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = compose.activity.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setLocationEnabled(true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        showBluebird()
        compose.onNodeWithContentDescription("Show my location").performClick()
        // The button's content description tracks its state: "Locating…" until a location arrives,
        // then "Location on".
        compose.onNodeWithContentDescription("Locating…").assertExists()
        // This location at 38.95, -92.30 lies in the area, which the first-location centering
        // below relies on.
        shadowOf(locationManager).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 38.95
                longitude = -92.30
                accuracy = 8f
                time = System.currentTimeMillis()
            },
        )
        compose.onNodeWithContentDescription("Location on").assertExists()
        // Only the suffix is checked; it is the part that the location adds to the map's
        // description.
        assertTrue(mapView().contentDescription.endsWith(" Your location is shown."))
        // The first fix in the area centers the map on it; the button centers it again.
        val map = mapView().map()
        assertCameraOn(map, 38.95, -92.30)
        // This moves the camera some 38 km away, so the next assertion proves the button brought
        // it back.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(39.2, -92.0), 12.0))
        compose.onNodeWithContentDescription("Location on").performClick()
        compose.waitForIdle()
        assertCameraOn(map, 38.95, -92.30)

        compose.onNodeWithContentDescription("Open map full screen").performClick()
        val follow = compose.onNodeWithContentDescription("Follow my location")
        // Each click flips the toggle; assertIsOn and assertIsOff need the button to expose
        // toggleable state.
        follow.performClick().assertIsOn()
        follow.performClick().assertIsOff()
        val keepScreenOn = compose.onNodeWithContentDescription("Keep screen on")
        // Three clicks show that the window flag is set, cleared and set again; the last one
        // leaves it on for the back press.
        keepScreenOn.performClick()
        assertTrue(keepsScreenOn())
        keepScreenOn.performClick()
        assertEquals(false, keepsScreenOn())
        keepScreenOn.performClick()
        assertTrue(keepsScreenOn())
        // The screen flag was on when back was pressed, so finding it off afterwards shows that
        // closing the full-screen map clears it.
        Espresso.pressBack()
        compose.onNodeWithText("Area info").assertDoesNotExist()
        assertEquals(false, keepsScreenOn())
    }
}
