/*
 * Pairs a build code with a callback that returns a Boolean each time it is invoked.
 */
package org.garrero.app

data class AppUpdateLaunchNotice(
    val buildCode: Long,
    val claim: () -> Boolean,
)
