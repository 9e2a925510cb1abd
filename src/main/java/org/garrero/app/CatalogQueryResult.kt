/*
 * Pairs the query rows with the match count before filtering, and items is recomputed on every
 * read.
 */
package org.garrero.app

data class CatalogQueryResult(
    val rows: List<AreaQueryRow>,
    val unfilteredMatchCount: Int,
) {
    val items: List<AreaListItem> get() = rows.map { it.item }
}
