/*
 * Captures badge mode, compact flag, tint, font scale and modifier in a lambda that calls
 * OfflineMapStrip with them when invoked.
 */
package org.garrero.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
private fun OfflineMapStripLambda(
    mode: OfflineBasemapBadgeMode,
    compact: Boolean,
    tint: Color,
    fontScalePreset: Float,
    modifier: Modifier,
): @Composable () -> Unit = { OfflineMapStrip(mode, compact, tint, fontScalePreset, modifier) }
