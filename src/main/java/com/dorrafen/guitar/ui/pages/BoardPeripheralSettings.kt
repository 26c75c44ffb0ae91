/*
 * Builds the Compose settings screen for a connected guitar's own sound and lighting, shown only
 * when the identity state is allowed and its firmware reports hardware 4. Two sessions under
 * viewModel.boardSettings, volume and feedback, each expose a state flow collected here. Cards
 * read ready, connected, busy, saving, dirty, status and values from that state and send edits
 * back through selectVolume, editVolume, editFeedback and the sessions' read and save. Each group
 * marks its session visible while it is in composition, and session status strings are matched by
 * substring to pick hints and error colouring.
 */
package com.dorrafen.guitar.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorrafen.guitar.midi.D15FeedbackValues
import com.dorrafen.guitar.ui.AppViewModel
import com.dorrafen.guitar.ui.D15CompactSwitch
import com.dorrafen.guitar.ui.D15Ui
import com.dorrafen.guitar.ui.SettingsGroup

import java.util.Locale

import kotlin.math.roundToInt

/** 吉他连接后的独立发声与灯光入口。 */
@Composable
fun BoardPeripheralSettings(viewModel: AppViewModel) {
    val identityState by viewModel.identity.state.collectAsState()
    // Both conditions gate the whole screen, so an unsupported or disallowed guitar renders
    // nothing beyond the optional hint below.
    if (!identityState.allowed || identityState.firmware?.hardware != 4) {
        // The hint appears only when there is no transport at all; a connected but unsupported
        // guitar gets an empty section.
        if (identityState.transport == null) {
            Text(
                "连接支持独立发声和灯光的吉他后，会显示对应设置。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }
        return
    }
    SettingsGroup("吉他声音") {
        // Keyed on the session object, so a different session instance reruns the effect; the
        // session stays flagged visible only while this group is composed, and disposal always
        // clears the flag.
        DisposableEffect(viewModel.boardSettings.volume) {
            viewModel.boardSettings.volume.setVisible(true)
            onDispose { viewModel.boardSettings.volume.setVisible(false) }
        }
        VolumeSettings(viewModel)
        TailModeSettings(viewModel, guitar = true)
        GuitarEqSettings(viewModel)
    }
    SettingsGroup("吉他灯光与提示") {
        // Same visibility pairing as the sound group, applied to the feedback session.
        DisposableEffect(viewModel.boardSettings.feedback) {
            viewModel.boardSettings.feedback.setVisible(true)
            onDispose { viewModel.boardSettings.feedback.setVisible(false) }
        }
        FeedbackSettings(viewModel)
    }
}

/**
 * Shared card layout: a bold title with an optional subtitle on the left, an optional trailing
 * control on the right, then the caller's content in a column spaced 8 dp apart.
 */
@Composable
fun PeripheralCard(
    title: String,
    subtitle: String? = null,
    trailing: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
        ),
    ) {
        Column(
            modifier = Modifier.padding(D15Ui.cardPadding),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1 lets the title column take the remaining width, which pushes the
                // trailing control to the end of the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(title, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    if (subtitle != null) {
                        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    }
                }
                trailing?.invoke()
            }
            content()
        }
    }
}

/**
 * Colours a status line red when it contains any of the listed failure words, and in the muted
 * variant colour otherwise.
 */
@Composable
fun PeripheralStatus(text: String) {
    // Plain substring checks, so any status text that happens to include one of these words is
    // shown as an error.
    val errorHints = listOf("失败", "未收到", "不一致", "旧版", "未确认")
    Text(
        text,
        color = if (errorHints.any { text.contains(it) }) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
    )
}

@Composable
private fun VolumeSettings(viewModel: AppViewModel) {
    val boardSettings = viewModel.boardSettings
    val uiState by boardSettings.volume.state.collectAsState()
    // Editing is blocked during a save as well as before the first successful read or while
    // disconnected.
    val enabled = uiState.ready && uiState.connected && !uiState.saving
    PeripheralCard(
        title = "吉他音量档位",
        subtitle = "调节立即试听；保存后四档强度断电保留，开机固定第三档。",
        trailing = {
            TextButton(
                onClick = if (uiState.dirty) SaveSessionAction(boardSettings.volume) else ReadSessionAction(boardSettings.volume),
                enabled = enabled,
            ) {
                // Label priority is busy, then saving, then dirty, then refresh; a busy session
                // shows the syncing label even when it is also dirty.
                Text(
                    if (uiState.busy) "同步中"
                    else if (uiState.saving) "保存中"
                    else if (uiState.dirty) "保存"
                    else "刷新",
                )
            }
        },
    ) {
        val volume = uiState.values
        // The current-tier line is hidden until the first read, so default values are never
        // presented as the guitar's setting. A stored step of 0 is shown as muted.
        if (uiState.ready) {
            Text(
                if (volume.step == 0) "当前：静音" else "当前：第 ${volume.step} 档",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Loop indices 0..3 are displayed as tiers 1..4; the session's step is one-based,
            // hence the step + 1 comparisons and the selectVolume argument.
            for (step in 0 until 4) {
                val selected = uiState.ready && volume.step == step + 1
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .background(
                            if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.10f) else Color.Transparent,
                            RoundedCornerShape(6.dp),
                        ),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TextButton(
                        onClick = { boardSettings.selectVolume(step + 1) },
                        enabled = enabled,
                        modifier = Modifier
                            .width(48.dp)
                            .semantics { this.selected = selected },
                        contentPadding = PaddingValues(horizontal = 4.dp),
                    ) {
                        Text(
                            "${step + 1}",
                            color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                    // Gains are held as tenths, so a stored 25 becomes a slider value of 2.5 and
                    // the label 2.5×.
                    val gain = volume.gains[step].toFloat() / 10f
                    // With range 0.5 to 4.5 and 39 intermediate steps the slider has 41 positions,
                    // one every 0.1; the raw float goes to editVolume together with the zero-based
                    // tier index.
                    Slider(
                        value = gain,
                        onValueChange = { boardSettings.editVolume(step, it) },
                        modifier = Modifier
                            .weight(1f)
                            .semantics { contentDescription = "第 ${step + 1} 档音量增益" },
                        enabled = enabled,
                        valueRange = 0.5f..4.5f,
                        steps = 39,
                    )
                    Text(
                        "%.1f×".format(Locale.ROOT, gain),
                        modifier = Modifier.width(36.dp),
                        fontSize = 12.sp,
                        textAlign = TextAlign.End,
                    )
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(onClick = ResetVolumeAction(boardSettings), enabled = enabled) {
                Text("读取第二档值")
            }
            Button(
                onClick = boardSettings.volume::save,
                enabled = enabled,
            ) {
                Text(if (uiState.saving) "保存中" else "保存到吉他")
            }
        }
        // The let block returns Unit, which is non-null, so the fallback branches run only when
        // peripheralIssue finds no known problem; else Unit keeps the if expression complete.
        peripheralIssue(uiState.status)?.let { PeripheralStatus(it) }
            ?: if (!uiState.ready) {
                PeripheralStatus(if (uiState.busy) "正在读取音量…" else "读取吉他设置后可调节")
            } else if (uiState.dirty && !uiState.saving) {
                PeripheralStatus("修改未保存")
            } else Unit
        // A manual read button appears only when connected but neither loaded nor already reading,
        // covering a failed or skipped initial read.
        if (uiState.connected && !uiState.ready && !uiState.busy) {
            TextButton(onClick = boardSettings.volume::read) {
                Text("读取")
            }
        }
    }
}

@Composable
private fun FeedbackSettings(viewModel: AppViewModel) {
    val boardSettings = viewModel.boardSettings
    val uiState by boardSettings.feedback.state.collectAsState()
    val values = uiState.values
    // Unlike the volume card, saving does not disable these controls, so edits remain possible
    // during an automatic save.
    val enabled = uiState.ready && uiState.connected
    // Local menu state that resets whenever this composable leaves composition.
    var rippleExpanded by remember { mutableStateOf(false) }
    PeripheralCard(
        title = "吉他灯光与提示",
        subtitle = "调节后自动保存到吉他，断电保留。",
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("按键灯效", modifier = Modifier.weight(1f), fontSize = 13.sp)
            Box {
                // The ripple picker also needs the supportsOptions flag, while the sliders and
                // switches below only need ready and connected.
                TextButton(onClick = { rippleExpanded = true }, enabled = enabled && uiState.supportsOptions) {
                    // getOrElse falls back to a fixed label when the stored ripple index has no
                    // matching name.
                    Text(D15FeedbackValues.rippleNames.getOrElse(values.ripple) { "水波纹特效" })
                }
                DropdownMenu(expanded = rippleExpanded, onDismissRequest = { rippleExpanded = false }) {
                    // Names and descriptions are read by the same index, so the two lists are
                    // expected to have matching order and length.
                    D15FeedbackValues.rippleNames.indices.forEach { index ->
                        DropdownMenuItem(
                            text = {
                                Column {
                                    Text(D15FeedbackValues.rippleNames[index])
                                    Text(
                                        D15FeedbackValues.rippleDescriptions[index],
                                        fontSize = 12.sp,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            },
                            trailingIcon = {
                                if (values.ripple == index) Text("已选", color = MaterialTheme.colorScheme.primary)
                            },
                            onClick = {
                                boardSettings.editFeedback(values.copy(ripple = index))
                                rippleExpanded = false
                            },
                        )
                    }
                }
            }
        }
        if (uiState.ready) {
            PeripheralStatus(
                if (uiState.supportsOptions) D15FeedbackValues.rippleDescriptions[values.ripple]
                else "当前固件不支持切换灯效，其他设置仍可使用。",
            )
        }
        // Key brightness may go to 0, while idle breathing brightness starts at 1 per its range.
        FeedbackSlider("按键灯亮度", values.keys, 0.0f..100.0f, enabled) {
            boardSettings.editFeedback(values.copy(keys = it))
        }
        FeedbackSlider("待机呼吸灯亮度", values.idle, 1.0f..100.0f, enabled) {
            boardSettings.editFeedback(values.copy(idle = it))
        }
        // flags 第 0 位：开机灯光动画
        FeedbackSwitch("开机灯光动画", values.flags and 1 != 0, enabled) { checked ->
            boardSettings.editFeedback(values.copy(
                flags = if (checked) values.flags or 1
                else values.flags and 1.inv(),
            ))
        }
        // flags 第 1 位：开机提示音
        FeedbackSwitch("开机提示音", values.flags and 2 != 0, enabled) { checked ->
            boardSettings.editFeedback(values.copy(
                flags = if (checked) values.flags or 2
                else values.flags and 2.inv(),
            ))
        }
        // The welcome volume is editable only while the startup-sound bit (value 2) is set; the
        // slider still shows the stored level when disabled.
        FeedbackSlider("开机提示音量", values.welcome, 0.0f..100.0f, enabled && values.flags and 2 != 0) {
            boardSettings.editFeedback(values.copy(welcome = it))
        }
        TextButton(onClick = boardSettings.feedback::read, enabled = enabled) { Text("读取") }
        // Same elvis pattern as the volume card: a matched issue wins, and otherwise a loading
        // hint shows only before the first read.
        peripheralIssue(uiState.status)?.let { PeripheralStatus(it) }
            ?: if (!uiState.ready) PeripheralStatus(if (uiState.busy) "正在读取灯光…" else "读取吉他设置后可调节") else Unit
        if (uiState.connected && !uiState.ready && !uiState.busy) {
            TextButton(onClick = boardSettings.feedback::read) { Text("重新读取") }
        }
        // The resave button needs a dirty, idle, editable session whose status mentions a failed
        // save or a request to save.
        if (enabled && uiState.dirty && !uiState.saving &&
            (uiState.status.contains("保存失败") || uiState.status.contains("请保存"))
        ) {
            TextButton(onClick = boardSettings.feedback::save) { Text("重新保存") }
        }
    }
}

/** 把会话状态文本映射为面向用户的问题提示；无问题时返回 null。 */
private fun peripheralIssue(status: String): String? = when {
    status.contains("未收到") -> "未收到吉他回应，请重试。"
    status.contains("不一致") -> "吉他设置未确认，请重试。"
    status.contains("保存失败") -> "保存失败，请重试。"
    status.contains("旧版") -> "当前固件不支持预览，请更新后重试。"
    else -> null
}

/**
 * Integer percentage slider: one position per whole number in the range, with the current value
 * shown as a percent beside the label.
 */
@Composable
private fun FeedbackSlider(
    label: String,
    value: Int,
    range: ClosedFloatingPointRange<Float>,
    enabled: Boolean,
    onValueChange: (Int) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(label, modifier = Modifier.weight(1f), fontSize = 13.sp)
        Text("$value%", fontSize = 12.sp)
    }
    // The slider reports floats between stops, so the value is rounded before it reaches the
    // callback.
    Slider(
        value = value.toFloat(),
        onValueChange = { onValueChange(it.roundToInt()) },
        modifier = Modifier.semantics { contentDescription = label },
        enabled = enabled,
        valueRange = range,
        steps = (range.endInclusive - range.start).toInt() - 1,
    )
}

/**
 * Label and compact switch on one row; the label doubles as the switch's accessibility
 * description.
 */
@Composable
private fun FeedbackSwitch(
    label: String,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), fontSize = 13.sp)
        D15CompactSwitch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = Modifier.semantics { contentDescription = label },
            enabled = enabled,
        )
    }
}
