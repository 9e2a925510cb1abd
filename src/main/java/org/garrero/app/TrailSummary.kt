/*
 * Serializable trail record keyed by id and areaId; all other fields default to null, so JSON may
 * omit them.
 */
package org.garrero.app

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class TrailSummary(
  val id: String,
  val areaId: String,
  val name: String? = null,
  val geometry: JsonObject? = null,
  val lengthMiles: Double? = null,
  val uses: List<String>? = null,
  val accessNote: String? = null,
)
