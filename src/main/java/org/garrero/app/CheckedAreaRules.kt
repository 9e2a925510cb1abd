/*
 * Pairs a stored area-rules release with its list of season-area matches.
 */
package org.garrero.app

data class CheckedAreaRules(
    val release: StoredAreaRulesRelease,
    val matches: List<SeasonAreaMatch>,
)
