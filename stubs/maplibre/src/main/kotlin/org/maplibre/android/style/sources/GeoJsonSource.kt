/*
 * Stands in for MapLibre's android-sdk class GeoJsonSource (a plain stand-in so the app's code runs
 * on the JVM; no rendering): it keeps the features of the FeatureCollection JSON it was given last.
 */
package org.maplibre.android.style.sources

import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection

class GeoJsonSource(id: String, geoJson: String) : Source(id) {
    internal var features: List<Feature> = parse(geoJson)
        private set

    fun setGeoJson(json: String) {
        features = parse(json)
    }

    private fun parse(json: String): List<Feature> = FeatureCollection.fromJson(json).features().orEmpty()
}
