package org.garrero.app

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.core.view.drawToBitmap
import java.io.File
import java.nio.file.Path
import org.garrero.stubs.feed.FeedServer
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start in its host: the feed stand-in server first, then MainActivity in Robolectric.
 * Waits until the UI is idle, prints the texts on screen and writes a screenshot to
 * target/start/main.png. Named so that the normal test run leaves it out: the README's start
 * command runs it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStart {
    private val feedServer = object : ExternalResource() {
        private var server: AutoCloseable? = null
        override fun before() {
            server = FeedServer.start(Path.of(System.getProperty("feedServer.files")!!), Path.of(System.getProperty("feedServer.keyStore")!!))
        }
        override fun after() {
            server?.close()
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(feedServer).around(FreshAppData()).around(compose)

    @Test fun start() {
        // The first load and the feed checks run on background threads; give them time to land.
        repeat(20) {
            Thread.sleep(250)
            compose.waitForIdle()
        }
        val texts = mutableListOf<String>()
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.children.forEach(::collect)
        }
        collect(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("Screen texts:\n" + texts.joinToString("\n") { "  $it" })
        val file = File("target/start/main.png").apply { parentFile.mkdirs() }
        file.outputStream().use { compose.activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
