/*
 * When the owning Compose effect is disposed, tells the updater to cancel its check.
 */
package com.dorrafen.guitar.ui.pages

import androidx.compose.runtime.DisposableEffectResult

import com.dorrafen.guitar.ota.D15OTAUpdater

internal class CancelCheckOnDispose(private val updater: D15OTAUpdater) : DisposableEffectResult {
    override fun dispose() { updater.cancelCheck() }
}
