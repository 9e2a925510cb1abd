/*
 * Robolectric tests that drive the offline map controller through download, progress, save, cancel
 * and delete, and check both its in-memory state and what MapLibre's OfflineManager has actually
 * stored. Each test gets its controller from rememberedController, which composes it inside a real
 * activity. Work posted to the main looper only runs when a test idles it, and idleFor advances
 * simulated time so timed steps complete. storedAreaIds reads the stored regions independently of
 * the controller by decoding each region's metadata.
 */
package org.garrero.app

import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OfflineMapControllerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A getter, so each use takes the shadow of the main looper at that moment.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * Every test area lies in the single county Boone. The location text must parse to a JSON
     * object, or jsonObject throws.
     */
    private fun area(id: String, location: String) =
        AreaSummary(id, "Area $id", listOf("Boone"), location = Json.parseToJsonElement(location).jsonObject)

    private val nearColumbia = """{"type":"Point","coordinates":[-92.3,38.9]}"""

    /**
     * Runs before each test, so every test starts with the app in the online state.
     */
    @Before fun online() = FreshAppData().setOnline(true)

    /**
     * The controller is assigned inside composition, so idling the main looper lets that pending
     * work run before the lateinit value is read.
     */
    private fun rememberedController(): OfflineMapController {
        lateinit var controller: OfflineMapController
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { controller = rememberOfflineMapController() }
        looper.idle()
        return controller
    }

    private fun storedAreaIds(): List<String> {
        var ids = emptyList<String>()
        // The listing answers through a callback, so ids stays empty until the looper is idled.
        // Regions whose metadata does not decode are dropped by mapNotNull, and an error leaves
        // the list empty.
        OfflineManager.getInstance(context).listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(offlineRegions: Array<out OfflineRegion>?) {
                ids = offlineRegions.orEmpty().mapNotNull { decodeOfflineRegionMetadata(it.metadata)?.areaId }
            }

            override fun onError(error: String) = Unit
        })
        looper.idle()
        return ids
    }

    @Test fun downloadsListsAndDeletesAnAreaMap() {
        val controller = rememberedController()
        // In this setup the remembered controller is the MapLibre-backed implementation.
        assertTrue(controller is MapLibreOfflineMapController)
        val area = area("dl", nearColumbia)
        controller.downloadArea(area, emptyList())
        // 150 simulated milliseconds let the download start, so activeDownload is set when it is
        // read below.
        looper.idleFor(Duration.ofMillis(150))
        // The plan is recomputed from the same area and empty second argument, so its tile
        // estimate must equal the tiles the running download requires.
        val plan = planOfflineRegion(area, emptyList())!!
        assertEquals(plan.estimatedTileCount.toLong(), controller.activeDownload!!.requiredTiles)
        // Two simulated seconds let the download finish and the region be saved.
        looper.idleFor(Duration.ofSeconds(2))
        val saved = controller.savedRegions.single { it.areaId == "dl" }
        // The label is built from the area's county list, so "Boone" becomes "Boone County".
        assertEquals("Boone County", saved.countiesLabel)
        // A controller built later finds the region again from its stored metadata.
        val reopened = MapLibreOfflineMapController(context)
        looper.idle()
        assertEquals(saved, reopened.savedRegions.single { it.areaId == "dl" })

        // Deletion has to clear both the controller's list and the store, which are checked
        // separately below.
        controller.deleteArea("dl", area.name)
        looper.idle()
        assertTrue(controller.savedRegions.none { it.areaId == "dl" })
        assertFalse("dl" in storedAreaIds())
    }

    @Test fun cancelsADownloadAndRefusesAnAreaOverTheTileLimit() {
        val controller = rememberedController()
        controller.downloadArea(area("cancel", nearColumbia), emptyList())
        looper.idleFor(Duration.ofMillis(150))
        controller.cancelDownload("cancel")
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals(AreaOfflineMapState.NotDownloaded, controller.stateForArea("cancel"))
        assertFalse("cancel" in storedAreaIds())
        // Cancelled and started again before the region is created: one region downloads, and
        // deleting the area removes it.
        controller.downloadArea(area("again", nearColumbia), emptyList())
        controller.cancelDownload("again")
        controller.downloadArea(area("again", nearColumbia), emptyList())
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals(listOf("again"), storedAreaIds())
        controller.deleteArea("again", "Area again")
        looper.idle()
        assertFalse("again" in storedAreaIds())

        // About 5 x 5 degrees: more than 3000 tiles even at zoom 12.
        val wide = area("wide", """{"type":"Polygon","coordinates":[[[-95,36],[-90,36],[-90,41],[-95,41],[-95,36]]]}""")
        // The refusal is synchronous: the error state is read with no idling, and no region is
        // ever stored.
        controller.downloadArea(wide, emptyList())
        assertEquals(
            AreaOfflineMapState.Error("wide", "Area wide", OfflineMapErrorReason.TILE_LIMIT),
            controller.stateForArea("wide"),
        )
        assertFalse("wide" in storedAreaIds())
    }
}
