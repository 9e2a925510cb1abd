/*
 * Pairs an optional point with optional county names and a precomputed search index.
 */
package org.garrero.app

/** Location data used for county matching. */
data class ProgramAreaLocation(
    val point: GeoPoint?,
    val counties: List<String>?,
) {
    /**
     * Computed once at construction and, being declared in the body, ignored by equals and copy.
     */
    val countySearch: String = buildCountySearchIndex(counties)
}
