/*
 * Four internal categories whose declaration order fixes their ordinals, PRECISE first and FAR
 * last.
 */
package org.garrero.app

internal enum class ActiveCategory { PRECISE, WEAK, APPROXIMATE, FAR }
