/*
 * The programs active at one moment: the run metadata, every upcoming program and, per area, the
 * upcoming programs linked to it.
 */
package org.garrero.app

data class LoadedProgramsState(
    val meta: ProgramsMetaEntity,
    val allUpcoming: List<ProgramListItem>,
    val upcomingByArea: Map<String, List<ProgramListItem>>,
) {
    /**
     * Only areas with at least one upcoming program are keys of upcomingByArea, so its keys are the
     * areas whose cards show that programs are planned.
     */
    val areaIdsWithActivePrograms: Set<String> = upcomingByArea.keys
}
