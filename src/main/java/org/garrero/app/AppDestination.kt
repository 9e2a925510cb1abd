package org.garrero.app

/**
 * Each destination carries the string resource id used as its navigation label.
 */
enum class AppDestination(val label: Int) {
    AREAS(R.string.nav_areas),
    PROGRAMS(R.string.nav_programs),
    HUNTING(R.string.nav_hunting),
    FISHING(R.string.nav_fishing),
}
