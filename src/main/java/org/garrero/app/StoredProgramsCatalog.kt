/*
 * Filters the cached Programs catalog to one moment: it keeps the active events, then copies each
 * once per linked area, tagged with that area's id and name.
 */
package org.garrero.app

/** The full cached Programs catalog: run metadata, all stored events, the event↔area links
 * and the area names by id. */
data class StoredProgramsCatalog(
    val meta: ProgramsMetaEntity,
    val items: List<ProgramListItem>,
    val linkedAreasByEvent: Map<String, List<String>>,
    val areaNamesById: Map<String, String>,
) {
    /** Narrows this stored catalog down to only what is active at [nowEpochMs]: the flat list,
     * and a by-Area map covering exactly the areas that have at least one active event. */
    fun activeAt(nowEpochMs: Long): LoadedProgramsState {
        val active = items.filter { it.isActiveAt(nowEpochMs) }
        val byArea = mutableMapOf<String, MutableList<ProgramListItem>>()
        for (item in active) {
            // Events without links appear only in the flat list, and an event linked to two areas
            // lands in both area lists.
            for (areaId in linkedAreasByEvent[item.id].orEmpty()) {
                // The name is null when areaNamesById lacks the id.
                byArea.getOrPut(areaId) { mutableListOf() }
                    .add(item.copy(areaId = areaId, areaName = areaNamesById[areaId]))
            }
        }
        return LoadedProgramsState(meta, active, byArea)
    }
}
