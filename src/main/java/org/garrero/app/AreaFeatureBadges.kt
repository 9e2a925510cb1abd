/*
 * Turns an area's pipe-delimited activity tags and free-text amenities into feature badges, then
 * picks which of those a card shows. extractAreaFeatureBadges returns badges in AreaFeatureBadge
 * declaration order. computeCardBadgeDisplay takes that list with the current activity and trail
 * filters. It returns either only the filter-matched badges or a capped prefix, plus a count of
 * the badges left out.
 */
package org.garrero.app

import java.util.Locale

/**
 * Derives the set of feature badges for a single area from its activity tags
 * and amenity list. A badge is included only when the underlying data confirms it.
 *
 * Uses punctuation-delimited [encodedActivityTags] (surrounded by `|`) so substring
 * matching like `|trail|` is safe and deterministic.
 */
fun extractAreaFeatureBadges(
    encodedActivityTags: String,
    amenities: List<String>?
): List<AreaFeatureBadge> {
    // The tag must have a pipe on both sides, so the encoded string has to start and end with "|"
    // for its first and last tags to match.
    val areaActivities = ActivityFilter.entries
        .filter { encodedActivityTags.contains("|${it.tag}|") }
        .toSet()

    // A null amenity list behaves like an empty one, and blank entries are dropped after trimming.
    // Locale.US lowercasing keeps matching independent of the device locale.
    val normalizedAmenities = (amenities ?: emptyList())
        .map { it.trim().lowercase(Locale.US) }
        .filter { it.isNotEmpty() }

    // This is substring matching, so entries such as "Kayak rental" or "canoe launch" both count.
    val hasBoatAccess = normalizedAmenities.any { amenity ->
        amenity.contains("boat ramp") ||
            amenity.contains("boat access") ||
            amenity.contains("canoe") ||
            amenity.contains("kayak") ||
            amenity.contains("paddle")
    }

    val hasParking = normalizedAmenities.any { it.contains("parking") }

    val hasRestrooms = normalizedAmenities.any { amenity ->
        amenity.contains("restroom") || amenity.contains("privy")
    }

    val hasPicnic = normalizedAmenities.any { it.contains("picnic") }

    // Iterating the enum fixes the output order regardless of the tag order. Badges with no
    // amenity branch and a null activityFilter are never included.
    return AreaFeatureBadge.entries.filter { badge ->
        when (badge) {
            AreaFeatureBadge.BOAT_ACCESS -> hasBoatAccess
            AreaFeatureBadge.PARKING -> hasParking
            AreaFeatureBadge.RESTROOMS -> hasRestrooms
            AreaFeatureBadge.PICNIC -> hasPicnic
            else -> {
                val expectedTag = badge.activityFilter
                expectedTag != null && expectedTag in areaActivities
            }
        }
    }
}

/**
 * Computes which badges to display on an area card given the full ordered list
 * for the area and the current filter state.
 *
 * Rules:
 * 1. No active activity chips (and no trail filter) → cap at [maxUnfiltered], never exceed it.
 * 2. Active activity or trail filter and the area has at least one matching feature → show only
 *    the matching badges (matching-only mode). The overflow count covers all other features.
 * 3. Active filter but no area feature matches → fall back to capped general display so cards
 *    are not left completely empty.
 */
fun computeCardBadgeDisplay(
    allBadges: List<AreaFeatureBadge>,
    activeActivities: Set<ActivityFilter>,
    trailFilterActive: Boolean,
    maxUnfiltered: Int = 5
): CardBadgeDisplay {
    // An empty list returns nothing even when filters are active.
    if (allBadges.isEmpty()) return CardBadgeDisplay(emptyList(), 0, false)

    val focusedBadges = mutableSetOf<AreaFeatureBadge>()
    for (filter in activeActivities) {
        // Only the first badge tied to each filter is focused, and filters with no badge add
        // nothing.
        AreaFeatureBadge.entries.firstOrNull { it.activityFilter == filter }
            ?.let { focusedBadges.add(it) }
    }
    if (trailFilterActive) focusedBadges.add(AreaFeatureBadge.HIKING)

    if (focusedBadges.isNotEmpty()) {
        val matched = allBadges.filter { it in focusedBadges }
        if (matched.isNotEmpty()) {
            // For example, with [HIKING, PARKING, PICNIC] and the trail filter on, this shows
            // [HIKING] with overflow 2.
            return CardBadgeDisplay(
                visible = matched,
                overflowCount = (allBadges.size - matched.size).coerceAtLeast(0),
                isFilterFocused = true
            )
        }
    }

    // General capped display: either no filters active or filters active but no match.
    val capped = allBadges.take(maxUnfiltered.coerceAtLeast(0))
    // With 7 badges and a cap of 5, five are shown and the overflow is 2. A negative cap shows
    // none.
    return CardBadgeDisplay(
        visible = capped,
        overflowCount = (allBadges.size - capped.size).coerceAtLeast(0),
        isFilterFocused = false
    )
}
