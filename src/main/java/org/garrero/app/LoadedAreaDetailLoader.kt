/*
 * Returns the repository's area detail for the id fixed at construction, passing a null result
 * through unchanged.
 */
package org.garrero.app

internal class LoadedAreaDetailLoader(
    private val repository: CatalogRepository,
    private val targetId: String
) {
    suspend operator fun invoke(): LoadedAreaDetail? {
        return repository.loadAreaDetail(targetId)
    }
}
