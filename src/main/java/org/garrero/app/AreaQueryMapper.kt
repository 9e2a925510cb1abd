/*
 * Runs an area query and flattens each matching row into a SeasonAreaResult carrying the id, name,
 * display county text and distance.
 */
package org.garrero.app

internal class AreaQueryMapper(
    private val repository: CatalogRepository
) {
    suspend operator fun invoke(
        query: String,
        filters: CatalogFilterState,
        userFix: UserFix?
    ): List<SeasonAreaResult> {
        val rows = repository.queryAreas(
            query,
            filters,
            userFix
        ).rows
        // Results keep the repository's row order; each row's counties JSON is decoded and then
        // formatted for display.
        return rows.map { row ->
            SeasonAreaResult(
                row.item.id,
                row.item.name,
                formatCountiesDisplay(repository.decodeCounties(row.item.countiesJson)),
                row.distanceMiles
            )
        }
    }
}
