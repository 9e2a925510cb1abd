/*
 * Maps each trail filter to the integer mode the DAO query takes, with two flags derived from it.
 */
package org.garrero.app

/**
 * The trail filter: none, any trail, then three length tiers; the DAO query takes
 * the [daoMode] int.
 */
enum class TrailFilter(val daoMode: Int) {
    ALL(0), ANY_TRAIL(1), UNDER_2_MILES(2), TWO_TO_FIVE_MILES(3), FIVE_PLUS_MILES(4);

    val isActive: Boolean get() = this != ALL
    /**
     * True only for the three length tiers, daoMode 2 through 4.
     */
    val isLengthBucket: Boolean get() = this != ALL && this != ANY_TRAIL
}
