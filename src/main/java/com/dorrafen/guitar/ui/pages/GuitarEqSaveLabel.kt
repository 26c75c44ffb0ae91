/*
 * Supplies the save button's text, showing a saving message while the session's saving flag is
 * set. Since it reads state.value during composition, the label follows that flag.
 */
package com.dorrafen.guitar.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.dorrafen.guitar.midi.D15DeviceSettingsSession
import com.dorrafen.guitar.midi.D15EqValues

internal class GuitarEqSaveLabel(private val state: State<D15DeviceSettingsSession.State<D15EqValues>>) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(if (state.value.saving) "正在保存…" else "保存到吉他")
    }
}
