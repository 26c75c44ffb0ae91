/*
 * Keeps the screen on while this composable is in composition. It saves the view's previous
 * keepScreenOn flag and restores it on disposal, which also happens if the view changes.
 */
package com.dorrafen.guitar.ui.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.platform.LocalView

@Composable
internal fun KeepScreenOnEffect() {
    val view = LocalView.current
    DisposableEffect(view) {
        val previous = view.keepScreenOn
        view.keepScreenOn = true
        object : DisposableEffectResult {
            override fun dispose() {
                view.keepScreenOn = previous
            }
        }
    }
}
