/*
 * Stands in for MapLibre's android-sdk class FillLayer (a plain stand-in so the app's code runs on
 * the JVM; no rendering): a fill layer that keeps its properties.
 */
package org.maplibre.android.style.layers

class FillLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId) {
    fun withProperties(vararg properties: PropertyValue<*>): FillLayer = apply { setProperties(*properties) }
}
