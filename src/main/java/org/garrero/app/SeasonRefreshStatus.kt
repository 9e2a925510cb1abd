/*
 * Enum of the five season refresh states, with no serialization annotation.
 */
package org.garrero.app

enum class SeasonRefreshStatus {
    Idle,
    Checking,
    Updated,
    Current,
    Failed,
}
