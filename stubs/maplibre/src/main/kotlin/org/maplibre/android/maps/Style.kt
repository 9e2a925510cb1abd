/*
 * Stands in for MapLibre's android-sdk class Style (a plain stand-in so the app's code runs on the
 * JVM; no rendering): its Builder keeps the style's URI or JSON, and the loaded style keeps the
 * sources and layers the app adds, by id, layers in the order added.
 */
package org.maplibre.android.maps

import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

class Style private constructor(val uri: String?, val json: String?) {
    private val sources = LinkedHashMap<String, Source>()
    private val layers = LinkedHashMap<String, Layer>()

    class Builder {
        private var uri: String? = null
        private var json: String? = null

        fun fromUri(uri: String): Builder = apply { this.uri = uri }

        fun fromJson(styleJson: String): Builder = apply { json = styleJson }

        internal fun build(): Style = Style(uri, json)
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    fun addSource(source: Source) {
        sources[source.id] = source
    }

    fun addLayer(layer: Layer) {
        layers[layer.id] = layer
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(sourceId: String): T? = sources[sourceId] as T?

    @Suppress("UNCHECKED_CAST")
    fun <T : Layer> getLayerAs(layerId: String): T? = layers[layerId] as T?

    internal fun source(sourceId: String): Source? = sources[sourceId]

    internal fun layer(layerId: String): Layer? = layers[layerId]
}
