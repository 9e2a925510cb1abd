/*
 * Builds the collapsible header for an area's upcoming programs as lazy-list item content. It
 * shows a title, a pluralized count and the expanded state, which the caller owns.
 */
package org.garrero.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource

internal class AreaProgramsSection(
    private val upcomingPrograms: List<ProgramListItem>,
    private val programsExpanded: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: LazyItemScope) {
        val programsTitle = stringResource(R.string.area_upcoming_programs_heading)
        // The size is passed twice: once to choose the plural form and once as the format
        // argument, so 3 programs picks the form for three and fills in 3.
        val programsSummary = pluralStringResource(
            R.plurals.area_programs_count,
            upcomingPrograms.size,
            upcomingPrograms.size,
        )
        AreaSectionHeader(
            title = programsTitle,
            expanded = programsExpanded.value,
            onToggle = { programsExpanded.value = !programsExpanded.value },
            countLabel = programsSummary,
        )
    }
}
