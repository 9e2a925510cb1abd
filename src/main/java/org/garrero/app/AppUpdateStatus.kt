/*
 * Lists the states an app update check can report, from idle to failed.
 */
package org.garrero.app

enum class AppUpdateStatus {
    Idle,
    Checking,
    Current,
    Available,
    Failed,
}
