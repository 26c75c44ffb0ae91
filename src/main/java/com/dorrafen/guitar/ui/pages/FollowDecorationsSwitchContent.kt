/*
 * Renders a compact switch for the follow-decorations setting. Its checked and enabled values are
 * read from two Compose State holders, so the switch recomposes when either changes. Toggling
 * passes the new value straight to the songPractice setter on the view model.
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

internal class FollowDecorationsSwitchContent(
    private val viewModel: AppViewModel,
    private val followDecorationsEnabled: State<Boolean>,
    private val guidanceSupported: State<Boolean>,
) {
    @Composable
    operator fun invoke() {
        val isChecked by followDecorationsEnabled
        val isEnabled by guidanceSupported
        // The bound setter is remembered per songPractice instance, so recompositions hand the
        // switch the same callback object. A different songPractice produces a fresh reference.
        val onCheckedChange = remember(viewModel.songPractice) {
            viewModel.songPractice::setFollowDecorationsEnabled
        }
        D15CompactSwitch(
            checked = isChecked,
            onCheckedChange = onCheckedChange,
            modifier = Modifier.semantics {
                contentDescription = "演奏装饰灯效开关"
            },
            enabled = isEnabled,
        )
    }
}
