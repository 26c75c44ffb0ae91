/*
 * Renders a compact switch bound to the mute-wrong-follow setting. It mirrors one Compose State
 * for its checked value and writes changes back through the songPractice setter. It passes no
 * enabled flag, so the switch keeps its own default for that.
 */
package com.dorrafen.guitar.ui.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.dorrafen.guitar.ui.AppViewModel
import com.dorrafen.guitar.ui.D15CompactSwitch

internal class MuteWrongFollowSwitchContent(
    private val viewModel: AppViewModel,
    private val muteWrongFollowEnabled: State<Boolean>,
) {
    @Composable
    operator fun invoke() {
        val isChecked by muteWrongFollowEnabled
        // Keyed on songPractice, so the same method reference survives recompositions and is
        // rebuilt only when that object changes.
        val onCheckedChange = remember(viewModel.songPractice) {
            viewModel.songPractice::setMuteWrongFollowEnabled
        }
        D15CompactSwitch(
            checked = isChecked,
            onCheckedChange = onCheckedChange,
            modifier = Modifier.semantics {
                contentDescription = "按错键静音开关"
            },
        )
    }
}
