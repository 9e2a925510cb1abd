/*
 * Holds the programs filter selections, each defaulting to no filtering, and derives how many are
 * in use.
 */
package org.garrero.app

data class ProgramsFilterState(
    val dateWindow: ProgramDateWindow = ProgramDateWindow.ALL,
    val location: ProgramLocationFilter = ProgramLocationFilter.ALL,
    val noRegistrationRequiredOnly: Boolean = false,
    val radiusMiles: Int? = null,
) {
    /**
     * Counts fields that differ from their defaults; a non-ALL date window plus radiusMiles 10
     * gives 2.
     */
    val activeCount: Int
        get() = listOf(
            dateWindow != ProgramDateWindow.ALL,
            location != ProgramLocationFilter.ALL,
            noRegistrationRequiredOnly,
            radiusMiles != null,
        ).count { it }

    val isActive: Boolean
        get() = activeCount > 0
}
