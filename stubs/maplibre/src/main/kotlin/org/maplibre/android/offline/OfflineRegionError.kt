/*
 * Stands in for MapLibre's android-sdk class OfflineRegionError (a plain stand-in so the app's code
 * runs on the JVM; no rendering): a download error's reason and message. The stand-in fetches
 * nothing, so it reports none.
 */
package org.maplibre.android.offline

class OfflineRegionError internal constructor(val reason: String, val message: String)
