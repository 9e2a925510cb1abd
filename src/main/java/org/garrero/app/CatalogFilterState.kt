/*
 * Holds catalog filter choices as an immutable value and derives how many are on and whether a
 * summary row shows.
 */
package org.garrero.app

data class CatalogFilterState(
    val savedOnly: Boolean = false,
    val radiusMiles: Int? = null,
    val activities: Set<ActivityFilter> = emptySet(),
    val trailFilter: TrailFilter = TrailFilter.ALL,
) {
    val isProximityActive: Boolean get() = radiusMiles != null

    /**
     * Each activity counts once, so savedOnly plus two activities gives 3.
     */
    val activeFilterCount: Int
        get() = (if (savedOnly) 1 else 0) +
            (if (radiusMiles != null) 1 else 0) +
            activities.size +
            if (trailFilter.isActive) 1 else 0

    val hasAnyActiveFilter: Boolean get() = activeFilterCount > 0

    /**
     * savedOnly alone never shows the row.
     */
    val showActiveSummaryRow: Boolean
        get() = radiusMiles != null || activities.isNotEmpty() || trailFilter.isLengthBucket
}
