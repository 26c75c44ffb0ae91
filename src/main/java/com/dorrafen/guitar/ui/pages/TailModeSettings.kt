/*
 * Renders one tail-mode picker, for either the phone or the guitar, from the state flow of
 * viewModel.tailModes. The segmented control shows the current flag and sends a choice to
 * selectGuitar or selectPhone, and it stays disabled while a change is pending. A failed change
 * offers a retry action instead of the hint.
 */
package com.dorrafen.guitar.ui.pages

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp
import com.dorrafen.guitar.ui.AppViewModel
import com.dorrafen.guitar.ui.D15SegmentedControl
import com.dorrafen.guitar.ui.D15TextAction
import kotlinx.coroutines.delay

@Composable fun TailModeSettings(viewModel: AppViewModel, guitar: Boolean = false) {
    val model = viewModel.tailModes
    val state by model.state.collectAsState()
    // The guitar-side setting is only shown when the reported hardware is 4.
    if (guitar && state.hardware != 0x04) return
    val selection = state.modes
    // Index 1 of the control maps to true, so beat true selects B and false selects A.
    val beat = if (guitar) selection.guitar else selection.phone
    val title = if (guitar) "吉他尾音" else "手机尾音"
    val showApplying = remember { mutableStateOf(false) }
    // Show the "applying" hint only once a pending change has lasted 300 ms.
    LaunchedEffect(state.pending) {
        // Reset first so a hint from an earlier pending period never lingers, since a new pending
        // value cancels the old delay.
        showApplying.value = false
        if (state.pending) {
            delay(300)
            showApplying.value = true
        }
    }
    PeripheralCard(title, "自然衰减留余音，节拍收尾随节奏结束。" + if (guitar) "重连恢复选择；独立开机默认节拍收尾。" else "智能谱原谱按音符时值收尾。", {
        if (state.failed) D15TextAction("未确认，重试", model::retry) else if (showApplying.value && state.pending) Text("正在应用…", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
    }) {
        D15SegmentedControl(listOf("A 自然衰减", "B 节拍收尾"), if (beat) 1 else 0, { if (guitar) model.selectGuitar(it == 1) else model.selectPhone(it == 1) }, titleSize = 12.sp, enabled = !state.pending)
    }
}
