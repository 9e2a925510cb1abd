/*
 * Packages the full argument set of the trail map screen into one object that Compose can call
 * with a composer and a flags value. The object holds the area summary, trails, selected trail,
 * GPS state and controller, camera, callbacks, badge mode and a four-argument slot. It keeps them
 * as they were captured, so each call rebuilds that screen from the same inputs.
 */
package org.garrero.app

import androidx.compose.runtime.Composer

// Holds the captured arguments and forwards them, with the composer, to the restart lambda.
class FullScreenTrailMapKtExternalSyntheticLambda5(
    val areaSummary: AreaSummary,
    val trails: List<*>,
    val trail: PreparedTrail,
    val pair: Pair<*, *>,
    val gpsUiState: GpsUiState,
    val gpsController: AreaGpsController,
    val flag: Boolean,
    val firstAction: () -> Unit,
    val camera: TrailMapCamera,
    val firstHandler: Function1<*, Unit>,
    val secondHandler: Function1<*, Unit>,
    val secondAction: () -> Unit,
    val thirdAction: () -> Unit,
    val optionalValue: Float?,
    val thirdHandler: Function1<*, Unit>,
    val badgeMode: OfflineBasemapBadgeMode,
    val slot: Function4<*, *, *, *, Unit>,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : Function2<Composer, Int, Unit> {

    /**
     * Passes all twenty stored values in declaration order, then the composer and this call's
     * flags. The order must match the target's parameter list exactly.
     */
    override fun invoke(composer: Composer, changedFlags: Int) {
        return FullScreenTrailMapLambda5(areaSummary, trails, trail, pair, gpsUiState, gpsController, flag, firstAction, camera, firstHandler, secondHandler, secondAction, thirdAction, optionalValue, thirdHandler, badgeMode, slot, changed, changed1, defaults, composer, changedFlags)
    }
}
