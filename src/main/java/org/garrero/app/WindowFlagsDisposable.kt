/*
 * Turns off keep-screen-on when a Compose disposable effect is disposed.
 */
package org.garrero.app

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

class WindowFlagsDisposable(
    private val window: Window?,
) : DisposableEffectResult {
    /**
     * With a null window, disposal does nothing.
     */
    override fun dispose() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
