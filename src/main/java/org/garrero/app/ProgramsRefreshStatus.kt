/*
 * Names the states a programs refresh can report: idle, checking, or one of three outcomes.
 */
package org.garrero.app

enum class ProgramsRefreshStatus {
    Idle,
    Checking,
    Updated,
    Current,
    Failed,
}
