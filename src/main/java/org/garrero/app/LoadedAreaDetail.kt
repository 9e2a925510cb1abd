/*
 * One area's details as loadAreaDetail reads them back: the area summary and its trails.
 */
package org.garrero.app

data class LoadedAreaDetail(
    val area: AreaSummary,
    val trails: List<TrailSummary>,
)
