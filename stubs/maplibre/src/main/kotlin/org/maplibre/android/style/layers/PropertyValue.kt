/*
 * Stands in for MapLibre's android-sdk class PropertyValue (a plain stand-in so the app's code runs
 * on the JVM; no rendering): one layer property, its name and value.
 */
package org.maplibre.android.style.layers

class PropertyValue<T> internal constructor(val name: String, val value: T)
