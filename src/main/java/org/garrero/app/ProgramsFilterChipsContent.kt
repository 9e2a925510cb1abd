/*
 * Emits the program filter chips into a flow row: three location chips tied to a single enum
 * value, plus an independent no-registration toggle. Each chip only reports clicks, while the
 * parent owns the state and decides what a toggle does.
 */
package org.garrero.app

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
internal fun FlowRowScope.ProgramsFilterChipsContent(
    filters: ProgramsFilterState,
    onToggleLocationFilter: (ProgramLocationFilter) -> Unit,
    onToggleNoRegistrationOnly: () -> Unit,
) {
    // Selection compares against filters.location, so at most one location chip is highlighted at
    // a time.
    CatalogFilterChip(
        label = stringResource(R.string.programs_filter_all_locations),
        selected = filters.location == ProgramLocationFilter.ALL,
        onClick = { onToggleLocationFilter(ProgramLocationFilter.ALL) },
    )
    CatalogFilterChip(
        label = stringResource(R.string.programs_filter_in_person),
        selected = filters.location == ProgramLocationFilter.IN_PERSON,
        onClick = { onToggleLocationFilter(ProgramLocationFilter.IN_PERSON) },
    )
    CatalogFilterChip(
        label = stringResource(R.string.programs_filter_online),
        selected = filters.location == ProgramLocationFilter.ONLINE,
        onClick = { onToggleLocationFilter(ProgramLocationFilter.ONLINE) },
    )
    // This chip reads a separate Boolean, so it can be selected together with any location chip.
    CatalogFilterChip(
        label = stringResource(R.string.programs_filter_no_registration),
        selected = filters.noRegistrationRequiredOnly,
        onClick = onToggleNoRegistrationOnly,
    )
}
