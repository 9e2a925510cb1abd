/*
 * Lists the feature badges an area can show, each optionally tied to an ActivityFilter.
 */
package org.garrero.app

/**
 * BOAT_ACCESS, PARKING, RESTROOMS and PICNIC take the null default, so they have no filter; the
 * other badges map to the ActivityFilter of the same name.
 */
enum class AreaFeatureBadge(val activityFilter: ActivityFilter? = null) {
    HIKING(ActivityFilter.HIKING),
    HUNTING(ActivityFilter.HUNTING),
    FISHING(ActivityFilter.FISHING),
    CAMPING(ActivityFilter.CAMPING),
    BOAT_ACCESS,
    PARKING,
    BIRD_WATCHING(ActivityFilter.BIRD_WATCHING),
    BIKING(ActivityFilter.BIKING),
    HORSEBACK_RIDING(ActivityFilter.HORSEBACK_RIDING),
    SHOOTING_RANGE(ActivityFilter.SHOOTING_RANGE),
    RESTROOMS,
    PICNIC
}
