/*
 * Serves as a Compose DisposableEffect result that removes the given lifecycle observer from the
 * activity when disposed.
 */
package org.garrero.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

internal class LifecycleObserverDisposable(
    private val activity: MainActivity,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        activity.lifecycle.removeObserver(observer)
    }
}
