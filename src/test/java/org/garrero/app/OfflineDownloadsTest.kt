/*
 * Works an area's offline panel and the settings sheet's offline maps list, each hosted alone in a
 * ComponentActivity. The areas are built by `area`, with a point location in Boone County.
 * rememberOfflineMapController backs both screens, and idling the main looper for a set time lets
 * downloads progress. FreshAppData.setOnline flips connectivity mid-test. The PDF tests start the
 * local FeedServer so PDF links under FILES get answers, and `use` closes it afterwards.
 */
package org.garrero.app

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.nio.file.Path
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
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
 * The PDF links built below live under this prefix. The unofficial link keeps the same path on
 * another host.
 */
private const val FILES = "https://mdc.mo.gov/sites/default/files/areas"

/** An area's offline basemap and PDFs through its offline panel, and the offline maps in settings. */
@RunWith(RobolectricTestRunner::class)
class OfflineDownloadsTest {
    @get:Rule(order = 0) val freshData = FreshAppData()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * Advances the paused main looper's clock by the given milliseconds, running the tasks due in
     * that time. Here 150 ms leaves a download running to cancel, and 2 000 ms lets one finish.
     */
    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * The server reads its files and keystore from the same system properties as
     * FeedServerJobsTest.
     */
    private fun feeds() = FeedServer.start(Path.of(System.getProperty("feedServer.files")!!), Path.of(System.getProperty("feedServer.keyStore")!!))

    /**
     * onNodeWithText fails when several nodes match, so this waits until exactly one node has the
     * text.
     */
    private fun awaitText(text: String) = compose.waitUntil(10_000) {
        runCatching { compose.onNodeWithText(text).assertExists() }.isSuccess
    }

    /**
     * Every link shares the same page URL and timestamp; only the file URL varies.
     */
    private fun link(url: String) = AreaDocumentLink(url, "https://mdc.mo.gov/discover-nature/places/x", "2026-11-30T12:00:00Z")

    private fun area(id: String, name: String, map: String? = null, brochure: String? = null) = AreaSummary(
        id, name, listOf("Boone"),
        location = Json.parseToJsonElement("""{"type":"Point","coordinates":[-92.3,38.9]}""").jsonObject,
        officialMap = map?.let(::link), brochure = brochure?.let(::link),
    )

    /** The area's offline item as its details show it, with the panel opened by its button. */
    private fun showPanel(area: AreaSummary) {
        // Only the panel is shown, inside a LazyColumn item. panelAreaId starts null and the
        // panel's callback sets it, which is how clicking "Manage downloads" opens the panel.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            val controller = rememberOfflineMapController()
            var panelAreaId by remember { mutableStateOf<String?>(null) }
            LazyColumn { item { AreaOfflinePanel(LoadedAreaDetail(area, emptyList()), controller, true, panelAreaId) { panelAreaId = it } } }
        }
        compose.onNodeWithText("Manage downloads").performClick()
    }

    @Test fun downloadsCancelsRetriesAndRemovesAnAreaBasemap() {
        showPanel(area("mdc-area:101", "Bluebird Prairie Conservation Area"))
        compose.onNodeWithText("Nothing saved for offline use yet.").assertExists()
        compose.onNodeWithText("Download").performClick()
        // After 150 ms the download is still running, so Cancel is on screen.
        idleFor(150)
        compose.onNodeWithText("Cancel").performClick()
        // Offline, the download fails; dismissed, then retried once online, it is saved.
        freshData.setOnline(false)
        // While offline, the download fails at once with the offline message.
        compose.onNodeWithText("Download").performClick()
        compose.onNodeWithText("You're offline. Connect to the internet to download.").assertExists()
        compose.onNodeWithText("Dismiss").performClick()
        // A second offline attempt fails again. The network then comes back before "Try again", so
        // that retry succeeds.
        compose.onNodeWithText("Download").performClick()
        freshData.setOnline(true)
        compose.onNodeWithText("Try again").performClick()
        idleFor(2_000)
        compose.onNodeWithText("Offline map saved").assertExists()
        compose.onNodeWithText("1 map saved offline").assertExists()
        // The first Remove asks for confirmation, and onLast picks the dialog's Remove button.
        compose.onNodeWithText("Remove").performClick()
        compose.onAllNodesWithText("Remove").onLast().performClick()
        compose.onNodeWithText("Download").assertExists()
    }

    /**
     * The explicit Unit keeps the expression body's result Unit, which JUnit requires of a test
     * method.
     */
    @Test fun downloadsViewsAndRemovesAMapPdf() = feeds().use<FeedServer, Unit> {
        showPanel(area("mdc-area:101", "Bluebird Prairie Conservation Area", map = "$FILES/bluebird-prairie-map.pdf"))
        compose.onNodeWithText("Download Map PDF").performClick()
        awaitText("Open Map PDF")
        compose.onNodeWithText("1 map saved offline").assertExists()
        compose.onNodeWithText("Open Map PDF").performClick()
        // The served map PDF has two pages.
        awaitText("Page 1 of 2")
        compose.onNodeWithText("Next page").performClick()
        awaitText("Page 2 of 2")
        // The page fills the viewer's width, and each zoom step adds that width again.
        fun pageWidth() = runCatching {
            compose.onNodeWithContentDescription("Map PDF, page 2").fetchSemanticsNode().size.width
        }.getOrDefault(0)
        compose.waitUntil(10_000) { pageWidth() > 0 }
        val width = pageWidth()
        assertTrue(width > 200)
        compose.onNodeWithText("Zoom in").performClick()
        // One zoom step doubles the width: 400 px becomes 800.
        compose.waitUntil(10_000) { pageWidth() == 2 * width }
        compose.onNodeWithText("Close").performClick()
        compose.onNodeWithContentDescription("Manage PDF, Map PDF").performClick()
        compose.onNodeWithText("Remove").performClick()
        compose.onNodeWithText("Remove Map PDF?").assertExists()
        compose.onNodeWithText("Remove").performClick()
        awaitText("Download Map PDF")
    }

    @Test fun refusesAnUnofficialPdfLinkAndABodyThatIsNotAPdf() = feeds().use<FeedServer, Unit> { server ->
        server.serve("$FILES/cedar-creek-map.pdf", "<html>Not found</html>".toByteArray())
        showPanel(
            area(
                "mdc-area:102", "Cedar Creek Conservation Area",
                map = "https://example.com/sites/default/files/areas/cedar-creek-map.pdf",
                brochure = "$FILES/cedar-creek-map.pdf",
            ),
        )
        compose.onNodeWithText("No official PDF for this area.").assertExists()
        compose.onNodeWithText("Download Brochure PDF").performClick()
        awaitText("Couldn't download Brochure PDF.")
        compose.onNodeWithText("Retry Brochure PDF download").assertExists()
    }

    // Tall enough for the whole sheet.
    @Config(qualifiers = "h1600dp")
    @Test fun settingsListsOpensCancelsAndRemovesOfflineMaps() {
        // The lambda sets both variables: `controller` during the first composition, and `opened`
        // when the sheet asks to open an area.
        lateinit var controller: OfflineMapController
        var opened: String? = null
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            controller = rememberOfflineMapController()
            // Only "mdc-area:101" is passed in the set, which is why only Bluebird's row offers
            // "Open area" below.
            CatalogSettingsSheet(
                CatalogUiState.Loading, AreasUpdateControls(false, AreasRefreshStatus.Idle) {}, ProgramsUiState.Loading, {},
                false, ProgramsRefreshStatus.Idle, 0, null, true, false, {}, controller, setOf("mdc-area:101"),
            ) { opened = it }
        }
        compose.waitForIdle()
        val bluebird = area("mdc-area:101", "Bluebird Prairie Conservation Area")
        val cedar = area("mdc-area:102", "Cedar Creek Conservation Area")
        // Downloads are started on the controller directly, not through the UI, and 2 000 ms lets
        // both finish.
        controller.downloadArea(bluebird, emptyList())
        controller.downloadArea(cedar, emptyList())
        idleFor(2_000)
        val size = formatOfflineMapMegabytes(controller.savedRegions.first().sizeBytes)
        // Both rows are expected to show the first region's formatted size with Boone County.
        compose.onAllNodesWithText("Boone County · $size").assertCountEquals(2)
        compose.onNodeWithText("Cedar Creek Conservation Area").assertExists()
        // Only the area still in the catalog opens.
        compose.onNodeWithText("Open area").performClick()
        assertEquals("mdc-area:101", opened)

        // Index 1 is the second Remove, which here belongs to Cedar Creek's row, as the check
        // after confirming shows.
        compose.onAllNodesWithText("Remove")[1].performClick()
        compose.onNodeWithText("Remove offline map?").assertExists()
        compose.onAllNodesWithText("Remove").onLast().performClick()
        compose.onNodeWithText("Cedar Creek Conservation Area").assertDoesNotExist()

        controller.downloadArea(cedar, emptyList())
        // A download cancelled after 150 ms leaves no row for Cedar Creek, so cancelling saves no
        // region.
        idleFor(150)
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Cedar Creek", substring = true).assertDoesNotExist()
        // "Remove all" empties the list and the sheet then shows its empty message.
        compose.onNodeWithText("Remove all offline maps").performClick()
        compose.onNodeWithText("Remove all").performClick()
        compose.onNodeWithText("No offline maps").assertExists()
    }
}
