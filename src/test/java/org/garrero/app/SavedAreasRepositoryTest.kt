/*
 * Tests SavedAreasRepository against the app's user-data database after FreshAppData has reset it.
 * Saving two area ids and then unsaving one checks that toggleSavedArea adds and removes exactly
 * the named id, and that loadSavedIds returns the remaining set.
 */
package org.garrero.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SavedAreasRepositoryTest {
    @get:Rule val freshData = FreshAppData()

    @Test fun savesAndUnsavesAnArea() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val repository = SavedAreasRepository(UserDataDatabase.getInstance(context).savedAreaDao())
        toggleSavedArea(repository, "area-1", targetSaved = true)
        toggleSavedArea(repository, "area-2", targetSaved = true)
        assertEquals(setOf("area-1", "area-2"), repository.loadSavedIds())
        toggleSavedArea(repository, "area-1", targetSaved = false)
        assertEquals(setOf("area-2"), repository.loadSavedIds())
    }
}
