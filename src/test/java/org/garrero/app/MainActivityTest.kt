package org.garrero.app

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0) val freshData = FreshAppData()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnAreasAndTheBottomBarSelectsEachTab() {
        compose.onNodeWithText("Areas").assertIsSelected()
        for (tab in listOf("Programs", "Hunting", "Fishing", "Areas")) {
            compose.onNodeWithText(tab).performClick()
            compose.onNodeWithText(tab).assertIsSelected()
        }
    }

    @Test fun theSelectedTabSurvivesRecreation() {
        compose.onNodeWithText("Fishing").performClick()
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("Fishing").assertIsSelected()
    }
}
