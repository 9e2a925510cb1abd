/*
 * Stands in for MapLibre's android-sdk class CircleLayer (a plain stand-in so the app's code runs on
 * the JVM; no rendering): a circle layer that keeps its properties and filter.
 */
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

class CircleLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId) {
    fun withProperties(vararg properties: PropertyValue<*>): CircleLayer = apply { setProperties(*properties) }

    fun withFilter(filter: Expression): CircleLayer = apply { this.filter = filter }
}
