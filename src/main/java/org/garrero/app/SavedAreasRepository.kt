/*
 * Wraps SavedAreaDao and stamps each save with the injected clock.
 */
package org.garrero.app

class SavedAreasRepository(
    private val dao: SavedAreaDao,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
    suspend fun loadSavedIds(): Set<String> = dao.getAllSavedIds().toSet()

    // Returns the requested state, not a value read back from the table.
    suspend fun setSaved(areaId: String, saved: Boolean): Boolean {
        if (saved) dao.insert(SavedAreaEntity(areaId, nowMs()))
        else dao.deleteById(areaId)
        return saved
    }
}
