package org.garrero.app

import kotlinx.serialization.Serializable

/**
 * An official brochure for one area: its page URL, the date it was verified, its trail list,
 * its activity keywords and an optional hunting note.
 */
@Serializable
data class OfficialAreaBrochure(
    /** Page the brochure was taken from. */
    val url: String,
    /** Date the page was verified. */
    val verifiedOn: String,
    val trails: List<BrochureTrail>,
    /** Activity keywords for the area. */
    val activities: List<String> = emptyList(),
    val huntingNote: String? = null,
)
