/*
 * Eight activity options; each tag is its constant's name in lowercase, with the underscores kept,
 * as in BIRD_WATCHING to bird_watching.
 */
package org.garrero.app

/**
 * Activity filter options. `tag` is the stable string identifier of each activity.
 */
enum class ActivityFilter(val tag: String) {
    HIKING("hiking"),
    FISHING("fishing"),
    CAMPING("camping"),
    HUNTING("hunting"),
    BIRD_WATCHING("bird_watching"),
    BIKING("biking"),
    HORSEBACK_RIDING("horseback_riding"),
    SHOOTING_RANGE("shooting_range")
}
