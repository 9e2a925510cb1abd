/*
 * Serializable season record with optional species and segment, plus nested source, window and
 * scope objects.
 */
package org.garrero.app

import kotlinx.serialization.Serializable

@Serializable
data class SeasonRecord(
    val id: String,
    val kind: String,
    val title: String,
    val species: String?,
    val segment: String?,
    val source: SeasonSource,
    val window: SeasonWindow,
    val scope: SeasonScope,
)
