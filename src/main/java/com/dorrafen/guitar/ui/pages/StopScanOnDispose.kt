/*
 * A disposal result that stops the BLE scan when the effect leaves, unless a connect or reconnect
 * is still running.
 */
package com.dorrafen.guitar.ui.pages

import androidx.compose.runtime.DisposableEffectResult
import com.dorrafen.guitar.ui.AppViewModel

class StopScanOnDispose(
    private val viewModel: AppViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        if (!viewModel.bleManager.isConnecting.value && !viewModel.bleManager.isReconnectingPreviousDevice.value) {
            viewModel.bleManager.stopScan()
        }
    }
}
