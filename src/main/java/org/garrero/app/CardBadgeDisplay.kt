/*
 * Badges shown on a card, how many were left out, and the filter-focus state.
 */
package org.garrero.app

data class CardBadgeDisplay(
    val visible: List<AreaFeatureBadge>,
    val overflowCount: Int,
    val isFilterFocused: Boolean,
)
