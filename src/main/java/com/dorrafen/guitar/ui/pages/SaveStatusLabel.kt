/*
 * Renders label text from an observed session state, showing one string while a save is running
 * and another otherwise.
 */
package com.dorrafen.guitar.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.dorrafen.guitar.midi.D15DeviceSettingsSession
import com.dorrafen.guitar.midi.D15VolumeValues

private class SaveStatusLabel(
    private val state: State<D15DeviceSettingsSession.State<D15VolumeValues>>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = if (state.value.saving) "正在保存…" else "保存到吉他",
        )
    }
}
