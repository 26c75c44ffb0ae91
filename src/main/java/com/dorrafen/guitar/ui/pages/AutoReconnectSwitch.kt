/*
 * Shows a compact switch bound to the auto-reconnect state and labelled for accessibility. Its
 * toggles go straight to the BLE manager's setAutoReconnect.
 */
package com.dorrafen.guitar.ui.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

import com.dorrafen.guitar.ui.AppViewModel
import com.dorrafen.guitar.ui.D15CompactSwitch

internal class AutoReconnectSwitch(
    private val viewModel: AppViewModel,
    private val isAutoReconnect: State<Boolean>,
) {
    @Composable
    operator fun invoke() {
            D15CompactSwitch(
                checked = isAutoReconnect.value,
                onCheckedChange = remember(viewModel.bleManager) { viewModel.bleManager::setAutoReconnect },
                modifier = Modifier.semantics {
                    contentDescription = "自动连接上次蓝牙设备开关"
                },
            )
    }
}
