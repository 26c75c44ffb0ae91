/*
 * Renders the rhythm and chord-bank block of advanced settings. It shows a rhythm picker whose
 * changes go to the hardware as SetRhythm commands. It then shows a chord group, titled with the
 * current bank's display name, that delegates to ChordBankContent. Both parts read the shared
 * hardware state, so they recompose when it changes.
 */
package com.dorrafen.guitar.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.dorrafen.guitar.midi.D15HardwareCommand
import com.dorrafen.guitar.midi.D15HardwareState
import com.dorrafen.guitar.midi.HardwareRhythmPattern
import com.dorrafen.guitar.ui.AppViewModel
import com.dorrafen.guitar.ui.SettingsGroup

internal class AdvancedSettingsRhythmAndChords(
    private val viewModel: AppViewModel,
    private val hardwareState: State<D15HardwareState>,
    private val editingCustomSlot: MutableState<Int?>,
    private val isActuallyConnected: Boolean,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
            RhythmSettings(
                rhythm = hardwareState.value.rhythm,
                onRhythmChange = remember(viewModel) {
                    { rhythm: HardwareRhythmPattern -> viewModel.hardware.send(D15HardwareCommand.SetRhythm(rhythm)) }
                },
            )

            SettingsGroup(
                title = "和弦组",
                subtitle = hardwareState.value.chordBank.displayName,
            ) {
                // editingCustomSlot is passed as a MutableState, so ChordBankContent can both read
                // and change which custom slot is being edited, and that state is shared with
                // whoever built this class.
                ChordBankContent(
                    viewModel = viewModel,
                    hardwareState = hardwareState,
                    editingCustomSlot = editingCustomSlot,
                    isActuallyConnected = isActuallyConnected,
                )
            }
    }
}
