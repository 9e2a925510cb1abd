/*
 * Stands in for MapLibre's android-sdk class Source (a plain stand-in so the app's code runs on the
 * JVM; no rendering): a map data source known by its id.
 */
package org.maplibre.android.style.sources

abstract class Source internal constructor(val id: String)
