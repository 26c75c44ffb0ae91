/*
 * Renders a settings card for whether free play follows the guitar board's sound preset: it reads
 * the palette's state and status flows and sends switch changes back through the palette's
 * following function.
 */
package com.dorrafen.guitar.ui.pages

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.sp
import com.dorrafen.guitar.ui.AppViewModel
import com.dorrafen.guitar.ui.D15CompactSwitch

@Composable
fun BoardSoundFollowSettings(viewModel: AppViewModel) {
    val palette = viewModel.hardware.boardPalette
    val state by palette.state.collectAsState()
    val status by palette.status.collectAsState()
    // When the board reports no support, nothing is drawn, although both flows are still collected
    // above.
    if (!state.supported) return

    // The error text appears only while following is on and the status string contains the failure
    // word; otherwise it stays empty and is skipped below.
    val statusText = if (state.following && status.contains("失败")) {
        "加载失败"
    } else {
        ""
    }
    // While no preset has been read, a waiting placeholder is shown instead of a name.
    val presetName = state.preset?.name ?: "等待读取"
    PeripheralCard(
        title = "跟随吉他音色",
        subtitle = "仅自由弹奏跟随吉他音色；关闭后使用所选音色。\n当前音色：$presetName",
        {
            if (statusText.isNotEmpty()) {
                Text(statusText, color = MaterialTheme.colorScheme.error, fontSize = 11.sp)
            }
            D15CompactSwitch(
                checked = state.following,
                onCheckedChange = remember(palette) { palette::following },
                modifier = Modifier.semantics {
                    contentDescription = "跟随吉他音色开关"
                },
            )
        },
    ) {
    }
}
