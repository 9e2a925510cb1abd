/*
 * Enumerates the three fixed date windows a program view can use.
 */
package org.garrero.app

enum class ProgramDateWindow {
    ALL,
    THIS_WEEK,
    THIS_WEEKEND
}
