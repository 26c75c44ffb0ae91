/*
 * Cleanup returned from a DisposableEffect. When the effect leaves composition it clears the
 * keep-screen-on flag and shows the system bars again through the insets controller.
 */
package com.dorrafen.guitar.ui.pages

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class WindowFlagsDisposable(
    private val window: Window,
    private val controller: WindowInsetsControllerCompat
) : DisposableEffectResult {
    override fun dispose() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        controller.show(WindowInsetsCompat.Type.systemBars())
    }
}
