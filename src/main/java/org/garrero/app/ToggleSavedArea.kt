/*
 * Sets an area's saved state on the IO dispatcher.
 */
package org.garrero.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun toggleSavedArea(
    repository: SavedAreasRepository,
    areaId: String,
    targetSaved: Boolean,
) {
    // Keeps the repository write off the caller's thread.
    withContext(Dispatchers.IO) {
        repository.setSaved(areaId, targetSaved)
    }
}
