package org.garrero.app

import android.os.Bundle
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0) val freshData = FreshAppData()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    // The Programs screen has a title of the same name, so the tab is the selectable node.
    private fun tab(name: String) = compose.onNode(hasText(name) and isSelectable())

    @Test fun startsOnAreasAndTheBottomBarSelectsEachTab() {
        tab("Areas").assertIsSelected()
        for (name in listOf("Programs", "Hunting", "Fishing", "Areas")) {
            tab(name).performClick()
            tab(name).assertIsSelected()
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityRestoreTest {
    @get:Rule(order = 0) val freshData = FreshAppData()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    // Replaces every saved string equal to [from], however deep the saved state nests it.
    private fun Bundle.replaceSaved(from: String, to: String) {
        for (key in keySet()) {
            when (val value = get(key)) {
                from -> putString(key, to)
                is Bundle -> value.replaceSaved(from, to)
                is ArrayList<*> -> @Suppress("UNCHECKED_CAST") (value as ArrayList<Any?>).replaceAll {
                    if (it == from) to else it.also { (it as? Bundle)?.replaceSaved(from, to) }
                }
            }
        }
    }

    @Test fun aSavedTabThatIsNoDestinationFallsBackToAreas() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("Fishing").performClick()
        val saved = Bundle().also { first.saveInstanceState(it).pause().stop() }
        first.destroy()
        val restored = Robolectric.buildActivity(MainActivity::class.java).setup(saved)
        compose.onNodeWithText("Fishing").assertIsSelected()
        restored.pause().stop().destroy()

        saved.replaceSaved("FISHING", "CAMPING")
        Robolectric.buildActivity(MainActivity::class.java).setup(saved)
        compose.onNodeWithText("Areas").assertIsSelected()
        compose.onNodeWithText("Fishing").assertIsNotSelected()
    }
}
