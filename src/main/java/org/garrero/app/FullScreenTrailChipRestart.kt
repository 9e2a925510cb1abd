/*
 * Packages one set of trail-card arguments into an object that Compose can call with a composer
 * and a flags value. The call passes every stored value through unchanged.
 */
package org.garrero.app

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Holds the captured arguments and forwards them, with the composer, to the restart lambda.
class FullScreenTrailChipRestart(
    val trail: PreparedTrail,
    val isSelected: Boolean,
    val swatchColor: Long,
    val swatchWidth: Float,
    val enabled: Boolean,
    val onClick: () -> Unit,
    val modifier: Modifier,
    val changed: Int,
    val defaults: Int,
) : Function2<Composer, Int, Unit> {

    /**
     * Passes the stored values in declaration order, then the composer and flags given to this
     * call. The stored changed and defaults masks stay fixed between calls, while changedFlags
     * comes from each invocation.
     */
    override fun invoke(composer: Composer, changedFlags: Int) {
        return restartFullScreenTrailChip(trail, isSelected, swatchColor, swatchWidth, enabled, onClick, modifier, changed, defaults, composer, changedFlags)
    }
}
