package com.dorrafen.guitar.ui.pages

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorrafen.guitar.midi.D15ChordDisplayFormatter
import com.dorrafen.guitar.midi.D15ChordLibrary
import com.dorrafen.guitar.midi.D15CustomChordSlot
import com.dorrafen.guitar.midi.D15HardwareCommand
import com.dorrafen.guitar.midi.D15HardwareState
import com.dorrafen.guitar.midi.HardwareRhythmPattern
import com.dorrafen.guitar.ui.AppUpdateCheck
import com.dorrafen.guitar.ui.AppViewModel
import com.dorrafen.guitar.ui.D15CompactSwitch
import com.dorrafen.guitar.ui.D15Ui
import com.dorrafen.guitar.ui.SettingsGroup

import kotlin.math.roundToInt

/** The guitar's settings page: play settings, rhythm and chords, sound sources, guitar peripherals, help. */
@Composable
fun ControlPage(viewModel: AppViewModel) {
    val hardware = viewModel.hardware
    val hardwareState = hardware.state.collectAsState()
    val identityState by viewModel.identity.state.collectAsState()
    // Transfers with the guitar need a device the identity check allowed on a live transport.
    val isActuallyConnected = identityState.allowed && identityState.transport != null
    val showResetConfirmation = remember { mutableStateOf(false) }
    val editingCustomSlot = remember { mutableStateOf<Int?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = D15Ui.pageHorizontal, vertical = D15Ui.PageVertical),
        verticalArrangement = Arrangement.spacedBy(D15Ui.SectionGap),
    ) {
        Card(modifier = Modifier.fillMaxWidth()) {
            HardwareConfigurationPanelContent(
                state = hardwareState.value,
                onStyleChange = { hardware.send(D15HardwareCommand.SetStyle(it)) },
                onBPMChange = { hardware.send(D15HardwareCommand.SetBPM(it)) },
                onCapoChange = { hardware.send(D15HardwareCommand.SetCapo(it)) },
                onChordDisplayModeChange = hardware::setShowsSoundingChordPrimary,
                onModeChange = { hardware.send(D15HardwareCommand.SetMode(it)) },
                showResetConfirmation = showResetConfirmation,
            )
        }
        AdvancedSettingsRhythmAndChords(viewModel, hardwareState, editingCustomSlot, isActuallyConnected)(this)
        AdvancedSettingsPanels(viewModel, hardwareState)(this)
        BoardPeripheralSettings(viewModel)
        HelpSection(viewModel)
    }

    if (showResetConfirmation.value) {
        AlertDialog(
            onDismissRequest = { showResetConfirmation.value = false },
            confirmButton = {
                TextButton(onClick = {
                    hardware.resetPerformanceSettings()
                    showResetConfirmation.value = false
                }) { Text("恢复") }
            },
            dismissButton = { TextButton(onClick = { showResetConfirmation.value = false }) { Text("取消") } },
            title = { Text("恢复默认设置？") },
        )
    }
    editingCustomSlot.value?.let { slot ->
        CustomChordPicker(
            slot = slot,
            onSelect = { chord ->
                hardware.setCustomChordSlot(slot, chord)
                editingCustomSlot.value = null
            },
            onDismiss = { editingCustomSlot.value = null },
        )
    }
}

@Composable
internal fun BPMControl(bpm: Int, onBPMChange: (Int) -> Unit) {
    // The slider moves freely while dragged; the tempo is sent once, when the drag ends.
    var dragged by remember(bpm) { mutableFloatStateOf(bpm.toFloat()) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("BPM ${dragged.roundToInt()}", modifier = Modifier.width(72.dp), fontSize = 13.sp)
        Slider(
            value = dragged,
            onValueChange = { dragged = it },
            onValueChangeFinished = { onBPMChange(dragged.roundToInt()) },
            modifier = Modifier.weight(1f).semantics { contentDescription = "BPM" },
            valueRange = 40f..180f,
        )
    }
}

@Composable
internal fun KeySelector(
    state: D15HardwareState,
    onCapoChange: (Int) -> Unit,
    onChordDisplayModeChange: (Boolean) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("变调夹", modifier = Modifier.weight(1f), fontSize = 13.sp)
        TextButton(onClick = { onCapoChange(state.capo - 1) }, enabled = state.capo > 0) { Text("−") }
        Text(D15ChordDisplayFormatter.shiftLabel(state.capo), fontSize = 13.sp)
        TextButton(onClick = { onCapoChange(state.capo + 1) }, enabled = state.capo < 12) { Text("+") }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("和弦名显示实际发声", modifier = Modifier.weight(1f), fontSize = 13.sp)
        D15CompactSwitch(checked = state.showsSoundingChordPrimary, onCheckedChange = onChordDisplayModeChange)
    }
}

@Composable
internal fun RhythmSettings(rhythm: HardwareRhythmPattern, onRhythmChange: (HardwareRhythmPattern) -> Unit) {
    SettingsGroup(title = "节奏型", subtitle = rhythm.displayName) {
        val patterns = HardwareRhythmPattern.entries
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(patterns.size) { index -> RhythmSettingsItem(patterns, rhythm, onRhythmChange)(this, index) }
        }
        Text(
            "${rhythm.strumTip}\n${rhythm.pickTip}\n${rhythm.suitableTip}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
    }
}

@Composable
internal fun RhythmChipLabel(pattern: HardwareRhythmPattern) {
    Text(pattern.displayName, fontSize = 13.sp)
}

@Composable
private fun CustomChordPicker(slot: Int, onSelect: (D15CustomChordSlot) -> Unit, onDismiss: () -> Unit) {
    val presets = D15ChordLibrary.presets
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("${slot + 1}键") },
        text = {
            LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                items(
                    count = presets.size,
                    key = ChordPickerItemKey({ (it as D15CustomChordSlot).name }, presets),
                    contentType = ChordPickerContentType(ChordPickerNullContentType, presets),
                ) { i -> CustomChordPickerItem(presets, i, onSelect) }
            }
        },
    )
}

@Composable
internal fun SoundSourcePanel(viewModel: AppViewModel) {
    val hardware = viewModel.hardware
    val state by hardware.state.collectAsState()
    val fonts by hardware.availableSoundFonts.collectAsState()
    val switchStatus by hardware.soundFontSwitchStatus.collectAsState()
    val pendingCommand by hardware.pendingCommandText.collectAsState()
    // importSoundFont takes only .sf2 files; other picks are refused there.
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(hardware::importSoundFont)
    }
    val fontChoices = fonts.map { it.fileName to "${it.displayName}（${it.sourceTitle}）" }
    PeripheralCard(title = "手机音色", subtitle = pendingCommand) {
        SoundChoiceRow("吉他音源", fontChoices, state.selectedSoundFontName, hardware::selectSoundFont)
        SoundChoiceRow(
            "吉他音色",
            hardware.guitarProgramOptions.map { it.first.toString() to it.second },
            state.selectedGuitarProgram.toString(),
        ) { hardware.selectGuitarProgram(it.toInt()) }
        SoundChoiceRow("伴奏音源", fontChoices, state.accompanimentSoundFontName, hardware::selectAccompanimentSoundFont)
        // The empty key stands for no chosen program: each song's own melody program plays.
        SoundChoiceRow(
            "伴奏旋律音色",
            listOf("" to "按歌曲") + hardware.accompanimentProgramOptions.map { it.first.toString() to it.second },
            state.accompanimentMelodyProgram?.toString() ?: "",
        ) { hardware.selectAccompanimentProgram(it.toIntOrNull()) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { importer.launch(arrayOf("*/*")) }) { Text("导入 SF2") }
            fonts.firstOrNull { it.fileName == state.selectedSoundFontName && !it.isBundled && !it.isSonivox }?.let { font ->
                TextButton(onClick = { hardware.deleteImportedSoundFont(font.fileName) }) { Text("删除所选音源") }
            }
        }
        val status = switchStatus
        if (status != null) {
            PeripheralStatus(status)
            if (status.contains("失败")) TextButton(onClick = hardware::retrySelectedSoundFont) { Text("重试") }
        }
    }
}

@Composable
private fun SoundChoiceRow(title: String, choices: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, modifier = Modifier.weight(1f), fontSize = 13.sp)
        TextButton(onClick = { expanded = true }) {
            Text(choices.firstOrNull { it.first == selected }?.second ?: selected, maxLines = 1)
        }
    }
    if (expanded) {
        AlertDialog(
            onDismissRequest = { expanded = false },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { expanded = false }) { Text("取消") } },
            title = { Text(title) },
            text = {
                LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                    items(choices.size) { index ->
                        val (key, label) = choices[index]
                        TextButton(
                            onClick = {
                                onSelect(key)
                                expanded = false
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { SoundChoiceLabel(label, key, selected)() }
                    }
                }
            },
        )
    }
}

@Composable
private fun HelpSection(viewModel: AppViewModel) {
    val showProtocolDebug = remember { mutableStateOf(false) }
    SettingsGroup(title = "帮助") {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .pointerInput(showProtocolDebug) { detectHelpSectionTaps(showProtocolDebug) },
        ) {
            AppUpdateCheck(viewModel)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("自动连接上次蓝牙设备", modifier = Modifier.weight(1f), fontSize = 13.sp)
                AutoReconnectSwitch(viewModel, viewModel.bleManager.isAutoReconnectEnabled.collectAsState())()
            }
            if (showProtocolDebug.value) {
                val ble = viewModel.bleManager
                val sent by ble.lastSentText.collectAsState()
                val received by ble.lastReceivedText.collectAsState()
                val roundTrip by viewModel.otaUpdater.roundTripTesting.collectAsState()
                Text("发送：$sent", fontSize = 12.sp)
                Text("接收：$received", fontSize = 12.sp)
                Text("上次连接：${ble.getLastConnectedDeviceText()}", fontSize = 12.sp)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("OTA 往返测试", modifier = Modifier.weight(1f), fontSize = 13.sp)
                    D15CompactSwitch(checked = roundTrip, onCheckedChange = HelpSectionOtaRoundTripToggle(viewModel))
                }
            }
        }
    }
}
