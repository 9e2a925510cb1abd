/*
 * Stands in for MapLibre's android-sdk class Layer (a plain stand-in so the app's code runs on the
 * JVM; no rendering): a layer over one source, keeping its properties by name and its filter.
 */
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

abstract class Layer internal constructor(val id: String, internal val sourceId: String) {
    internal val values = LinkedHashMap<String, Any?>()
    internal var filter: Expression? = null

    fun setProperties(vararg properties: PropertyValue<*>) {
        properties.forEach { values[it.name] = it.value }
    }
}
