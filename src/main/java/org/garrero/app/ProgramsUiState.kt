/*
 * Programs UI state is loading, unavailable, or loaded with metadata, upcoming items and a
 * staleness flag.
 */
package org.garrero.app

sealed interface ProgramsUiState {
    data object Loading : ProgramsUiState

    data class Loaded(
        val meta: ProgramsMetaEntity,
        val allUpcoming: List<ProgramListItem>,
        val isStale: Boolean,
    ) : ProgramsUiState

    data object Unavailable : ProgramsUiState
}
