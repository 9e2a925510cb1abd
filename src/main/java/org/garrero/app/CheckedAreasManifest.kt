/*
 * Wraps an areas manifest together with a Boolean primary flag.
 */
package org.garrero.app

data class CheckedAreasManifest(
    val manifest: AreasManifest,
    val primary: Boolean,
)
