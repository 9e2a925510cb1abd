/*
 * Packages one set of trail-card arguments into an object that Compose can call with a composer
 * and a flags value. The call passes every stored value through unchanged.
 */
package org.garrero.app

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Holds the captured arguments and forwards them, with the composer, to the restart lambda.
class FullScreenTrailMapKtExternalSyntheticLambda16(
    val trail: PreparedTrail,
    val firstFlag: Boolean,
    val packedValue: Long,
    val size: Float,
    val secondFlag: Boolean,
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
        return FullScreenTrailMapLambda16(trail, firstFlag, packedValue, size, secondFlag, onClick, modifier, changed, defaults, composer, changedFlags)
    }
}
