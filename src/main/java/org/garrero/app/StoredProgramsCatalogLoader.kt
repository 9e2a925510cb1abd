/*
 * Loads the stored programs catalog through the repository, passing along the area name map
 * captured at construction.
 */
package org.garrero.app

internal class StoredProgramsCatalogLoader(
    private val programsRepository: ProgramsRepository,
    private val areaNames: Map<String, String>
) {
    suspend operator fun invoke(): StoredProgramsCatalog? {
        return programsRepository.loadCatalog(areaNames)
    }
}
