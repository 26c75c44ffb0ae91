/*
 * Renders the guitar speaker controls for smart-song mode and a notice dialog, both driven by the
 * state flow of viewModel.smartSongSpeaker. SmartSongSpeakerSettings draws nothing until
 * state.connected is true. It then binds a switch to setAllowsSpeaker and a checkbox to
 * dismissNotice, followed by a status line chosen from timedOut, confirmed and allowsSpeaker.
 * SmartSongSpeakerNotice shows the private dialog only while state.showsNotice is true, and the
 * dialog reports its checkbox choice through dismissNotice.
 */
package com.dorrafen.guitar.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorrafen.guitar.R
import com.dorrafen.guitar.ui.AppViewModel
import com.dorrafen.guitar.ui.D15CompactSwitch
import com.dorrafen.guitar.ui.D15SettingHeader

@Composable
fun SmartSongSpeakerSettings(viewModel: AppViewModel) {
    // collectAsState recomposes this function on each new state emission, so the switch and status
    // line follow the view model.
    val state by viewModel.smartSongSpeaker.state.collectAsState()
    if (!state.connected) return
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        D15SettingHeader(
            title = "吉他本地声音",
            desc = {
                Text("默认静音，退出智能谱后恢复。手动开启仅本次有效，与手机不同步。")
                var skipNotice by remember { mutableStateOf(viewModel.smartSongSpeaker.skipsNotice) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Each toggle is passed straight to dismissNotice, unlike the dialog, which
                    // waits until it is closed. The local skipNotice is seeded from skipsNotice
                    // once by remember, so later outside changes to skipsNotice do not reach this
                    // checkbox while it stays composed.
                    Checkbox(
                        checked = skipNotice,
                        onCheckedChange = {
                            skipNotice = it
                            viewModel.smartSongSpeaker.dismissNotice(it)
                        }
                    )
                    Text(stringResource(R.string.smart_song_speaker_skip_notice))
                }
            },
            control = {
                D15CompactSwitch(
                    checked = state.allowsSpeaker,
                    onCheckedChange = viewModel.smartSongSpeaker::setAllowsSpeaker,
                    modifier = Modifier.semantics {
                        contentDescription = "吉他本地声音开关"
                    }
                )
            }
        )
        // The branch order sets precedence: a timeout wins over an unconfirmed state. For example,
        // timedOut=true with confirmed=false shows the amber warning. The enabled label appears
        // only once the state is confirmed, and a confirmed state with the speaker off shows no
        // line.
        when {
            state.timedOut -> Text("吉他未确认，请调低吉他音量。", color = Color(0xFFFFB74D), fontSize = 11.sp)
            !state.confirmed -> Text("正在应用…", color = Color.Gray, fontSize = 11.sp)
            state.allowsSpeaker -> Text("已开启 · 与手机不同步", color = Color.Gray, fontSize = 11.sp)
        }
    }
}

@Composable
fun SmartSongSpeakerNotice(viewModel: AppViewModel) {
    val state by viewModel.smartSongSpeaker.state.collectAsState()
    if (!state.showsNotice) return
    SmartSongSpeakerDialog(
        viewModel = viewModel,
        title = stringResource(R.string.smart_song_speaker_notice_title),
        explanation = stringResource(R.string.smart_song_speaker_notice_message)
    )
}

@Composable
private fun SmartSongSpeakerDialog(
    viewModel: AppViewModel,
    title: String,
    explanation: String
) {
    // Checkbox edits stay local until dismissal. The initial value is read from skipsNotice once
    // per composition of the dialog.
    var skipNotice by remember { mutableStateOf(viewModel.smartSongSpeaker.skipsNotice) }
    // The confirm button and the outside or back dismissal share this lambda, so either path
    // passes the current checkbox value to dismissNotice.
    val dismiss = {
        viewModel.smartSongSpeaker.dismissNotice(skipNotice)
    }
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(onClick = dismiss) {
                Text(stringResource(R.string.smart_song_speaker_notice_confirm))
            }
        },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(explanation)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = skipNotice,
                        onCheckedChange = { skipNotice = it }
                    )
                    Text(stringResource(R.string.smart_song_speaker_skip_notice))
                }
            }
        }
    )
}
