/*
 * Keeps saved area ids whose detail still loads; duplicates collapse in the set.
 */
package org.garrero.app

internal suspend fun filterAvailableAreaIds(
    savedOfflineAreaIds: List<String>,
    repository: CatalogRepository,
): Set<String> =
    savedOfflineAreaIds.filterTo(mutableSetOf()) { areaId -> repository.loadAreaDetail(areaId) != null }
