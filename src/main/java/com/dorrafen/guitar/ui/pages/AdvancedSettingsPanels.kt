/*
 * Renders the sound-related block of advanced settings as one callable composable: a sound source
 * panel, a phone-mute card, tail mode settings and board sound follow settings, in that order.
 * Every section is driven by the shared view model, and only the mute card also reads the hardware
 * state.
 */
package com.dorrafen.guitar.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

import com.dorrafen.guitar.midi.D15HardwareState
import com.dorrafen.guitar.ui.AppViewModel
import com.dorrafen.guitar.ui.D15CompactSwitch

internal class AdvancedSettingsPanels(
    private val viewModel: AppViewModel,
    private val hardwareState: State<D15HardwareState>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
            SoundSourcePanel(
                viewModel = viewModel,
            )

            // The switch shows "muted" when app practice sound is off and inverts the toggle back,
            // so turning mute on calls applyLocalPracticeSound(false). Reading hardwareState.value
            // here makes the switch recompose when that state changes. remember(viewModel) keeps
            // the same callback until the view model changes.
            PeripheralCard(
                title = "手机静音",
                subtitle = "关闭手机吉他声，实体琴不受影响。",
                trailing = {
                    D15CompactSwitch(
                        checked = !hardwareState.value.isAppPracticeSoundEnabled,
                        onCheckedChange = remember(viewModel) {
                            { muted: Boolean ->
                                viewModel.hardware.applyLocalPracticeSound(!muted)
                            }
                        },
                        modifier = Modifier.semantics {
                            contentDescription = "手机静音开关"
                        },
                    )
                },
                content = { },
            )

            TailModeSettings(
                viewModel = viewModel,
            )

            BoardSoundFollowSettings(viewModel = viewModel)
    }
}
