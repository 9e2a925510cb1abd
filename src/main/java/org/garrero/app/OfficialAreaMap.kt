/*
 * Serializable official area map: link, verification date, optional brochure.
 */
package org.garrero.app

import kotlinx.serialization.Serializable

@Serializable
data class OfficialAreaMap(
    val url: String,
    val verifiedOn: String,
    val brochure: OfficialAreaBrochure? = null
)
