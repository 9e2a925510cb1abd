/*
 * Stands in for MapLibre's android-sdk class LineLayer (a plain stand-in so the app's code runs on
 * the JVM; no rendering): a line layer that keeps its properties and filter.
 */
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

class LineLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId) {
    fun withProperties(vararg properties: PropertyValue<*>): LineLayer = apply { setProperties(*properties) }

    fun withFilter(filter: Expression): LineLayer = apply { this.filter = filter }
}
