package org.garrero.app

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.nio.file.Path
import org.garrero.stubs.feed.FeedServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsSheetTest {
    @get:Rule(order = 0) val freshData = FreshAppData()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val server = FeedServer.start(Path.of(System.getProperty("feedServer.files")!!), Path.of(System.getProperty("feedServer.keyStore")!!))

    @After fun stop() = server.close()

    private fun awaitText(text: String) = compose.waitUntil(10_000) {
        runCatching { compose.onNodeWithText(text).assertExists() }.isSuccess
    }

    @Test fun theUpdateNoticeShowsOnceAndLeadsToTheUpdate() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        awaitText("View")
        compose.onNodeWithText("View").performClick()
        compose.onNodeWithText("Version 1.2.0 (build 3)", substring = true).performScrollTo()
        compose.onNodeWithText("What's new").performScrollTo()
        compose.onNodeWithText("Download update").performScrollTo().performClick()
        val intent = shadowOf(first.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(
            "https://updates.example/applications/mooutdoors/android/missourip-outdoors-app-debug.apk?build=3",
            intent.dataString,
        )
        first.pause().stop().destroy()

        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.waitForIdle()
        Thread.sleep(1_000)
        compose.waitForIdle()
        compose.onNodeWithText("View").assertDoesNotExist()
    }
}
