/*
 * Closed set of catalog screen states, so an exhaustive when over them needs no else branch.
 */
package org.garrero.app

sealed interface CatalogUiState {
    data object Loading : CatalogUiState
    data object Unavailable : CatalogUiState

    data class Loaded(
        val meta: CatalogMetaEntity,
        val items: List<AreaListCardModel>,
        val unfilteredMatchCount: Int,
    ) : CatalogUiState
}
