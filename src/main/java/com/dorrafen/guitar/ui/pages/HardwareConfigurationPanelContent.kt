/*
 * Lays out the hardware settings card: two segmented pickers for play style and mode, the BPM and
 * key controls, and a reset link. Every shown value is read from one D15HardwareState, and changes
 * go out only through the callbacks, so the card shows a new value only when the caller passes a
 * new state.
 */
package com.dorrafen.guitar.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorrafen.guitar.midi.D15HardwareState
import com.dorrafen.guitar.midi.HardwarePlayMode
import com.dorrafen.guitar.midi.HardwarePlayStyle
import com.dorrafen.guitar.ui.D15SegmentedControl
import com.dorrafen.guitar.ui.D15TextAction
import com.dorrafen.guitar.ui.D15Ui

@Composable
internal fun ColumnScope.HardwareConfigurationPanelContent(
    state: D15HardwareState,
    onStyleChange: (HardwarePlayStyle) -> Unit,
    onBPMChange: (Int) -> Unit,
    onCapoChange: (Int) -> Unit,
    onChordDisplayModeChange: (Boolean) -> Unit,
    onModeChange: (HardwarePlayMode) -> Unit,
    showResetConfirmation: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.padding(D15Ui.cardPadding),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Options follow enum entry order, so a tap at index i maps back to entries[i]. For
        // example, the second option calls onStyleChange with entries[1].
        D15SegmentedControl(
            options = HardwarePlayStyle.entries.map { item -> item.displayName },
            selectedIndex = HardwarePlayStyle.entries.indexOf(state.style),
            onSelect = { index -> onStyleChange(HardwarePlayStyle.entries[index]) }
        )
        BPMControl(state.bpm, onBPMChange)
        KeySelector(state, onCapoChange, onChordDisplayModeChange)
        // Uses the same index mapping as the style picker, over HardwarePlayMode.
        D15SegmentedControl(
            options = HardwarePlayMode.entries.map { item -> item.displayName },
            selectedIndex = HardwarePlayMode.entries.indexOf(state.mode),
            onSelect = { index -> onModeChange(HardwarePlayMode.entries[index]) }
        )
        // Only raises the shared confirmation flag. No reset happens here.
        D15TextAction(
            "恢复默认设置",
            modifier = Modifier.align(Alignment.End),
            onClick = { showResetConfirmation.value = true }
        )
    }
}
