/*
 * Keeps the app-side model of a guitar board and routes traffic between the UI, the MIDI
 * transports and the local audio engine. UI calls such as send, the sound-font selectors and the
 * custom-chord sync methods update one state flow and write SharedPreferences. They then either
 * forward commands through sendCommandHandler and sendSysExHandler or queue them while no
 * transport is connected. Incoming MIDI and SysEx go through handleMIDI and handleSysExMessage,
 * which update the same state, fire the chord callbacks, feed the board palette or play notes on
 * the AudioEngine. Both inbound paths do nothing until setConnectionAuthorized(true), and cleanup
 * (also run from onCleared) releases the audio resources.
 */
package com.dorrafen.guitar.midi

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorrafen.guitar.audio.AppAudioSessionClient
import com.dorrafen.guitar.audio.AppAudioSessionCoordinator
import com.dorrafen.guitar.audio.AppAudioSessionEvent
import com.dorrafen.guitar.audio.AudioEngine
import com.dorrafen.guitar.audio.D15BoardPalette
import com.dorrafen.guitar.audio.SoundFonts
import com.dorrafen.guitar.ble.BLEGuitarManager
import com.dorrafen.guitar.song.SongBar
import com.dorrafen.guitar.song.accompaniment.SmartSongGuitarExpressionMode
import com.dorrafen.guitar.usb.USBMIDIManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * A ViewModel that registers itself with the shared audio session coordinator in init and
 * unregisters in cleanup. The outgoing handlers and the chord and style callbacks are plain
 * properties that the owner must assign; while they are null, sends and notifications are silently
 * dropped.
 */
class D15HardwareController(
    private val context: Context,
    private val bleManager: BLEGuitarManager,
    private val usbMIDIManager: USBMIDIManager
) : ViewModel(), AppAudioSessionClient {

    /**
     * Becomes true only when the board reports the manual-half capability with value 1, and is
     * reset to false when authorization is withdrawn; manual-half triggers are ignored while it is
     * false.
     */
    private val _supportsManualHalfTrigger = MutableStateFlow(false)
    val supportsManualHalfTrigger = _supportsManualHalfTrigger.asStateFlow()

    private val _state = MutableStateFlow(D15HardwareState())
    val state = _state.asStateFlow()

    /**
     * Short text describing the last queued offline command or the result of a sound-font import;
     * it is set to null once commands reach the board.
     */
    private val _pendingCommandText = MutableStateFlow<String?>(null)
    val pendingCommandText = _pendingCommandText.asStateFlow()

    /**
     * Mirrors pendingOfflineCommands (whether it is non-empty, its size) together with the latest
     * known transport connection flag.
     */
    private val _offlineConfigStatus = MutableStateFlow(OfflineHardwareConfigStatus())
    val offlineConfigStatus = _offlineConfigStatus.asStateFlow()

    private val _availableSoundFonts = MutableStateFlow<List<SoundFonts.Option>>(emptyList())
    val availableSoundFonts = _availableSoundFonts.asStateFlow()
    /**
     * Recomputed on every read from the currently selected guitar font, so it changes as soon as
     * selectSoundFont updates the state; selectGuitarProgram accepts only programs listed here.
     */
    val guitarProgramOptions: List<Pair<Int, String>>
        get() = SoundFonts.programs(context, _state.value.selectedSoundFontName)
    val accompanimentProgramOptions: List<Pair<Int, String>>
        get() = SoundFonts.programs(context, _state.value.accompanimentSoundFontName)
    val soundFontSwitchStatus get() = audioEngine.soundFontSwitchStatus

    /**
     * Offline queue that holds at most one command per pendingCommandKey, in the order of each
     * kind's latest change.
     */
    private val pendingOfflineCommands = mutableListOf<D15HardwareCommand>()
    private val audioEngine = AudioEngine(context)
    private var appForeground = true
    /**
     * The palette gets three callbacks: a gate that is true only when the connection is
     * authorized, the app is in the foreground, practice sound is on and no smart-song session
     * runs; a callback that clears the practice notes and stops all engine notes; and one that
     * asks the board for its state through sendCommandHandler.
     */
    internal val boardPalette = D15BoardPalette(
        context,
        { connectionAuthorized && appForeground && _state.value.isAppPracticeSoundEnabled && !isSmartSongSessionActive },
        {
            // Clearing the tracked notes together with stopAllNotes keeps the note set in step
            // with the engine.
            activePracticeNotes.clear()
            audioEngine.stopAllNotes()
        },
        { sendCommandHandler?.invoke(D15HardwareCommand.RequestState) }
    )
    /**
     * Shared coordinator instance for this context; registration happens in init, and events come
     * back through onAudioSessionEvent.
     */
    private val audioSessionCoordinator = AppAudioSessionCoordinator.get(context)
    /**
     * Delayed restart after an output-route change; it is cancelled whenever a new route event
     * arrives and in cleanup, so only the latest rebuild runs.
     */
    private var audioRouteRecoveryJob: Job? = null
    /**
     * Last chord index reported by the board. It makes onChordDetected fire only when the index
     * changes and tells onChordReleased which chord ended.
     */
    private var lastDetectedChordIndex: Int? = null
    /**
     * High part of a BPM value split over two controllers; it is kept only until the matching low
     * part arrives or BPM_PAIR_TIMEOUT_MS passes.
     */
    private var bpmHighBit: Int? = null
    /**
     * Wall-clock time at which bpmHighBit was received, used to decide whether a later low part
     * still pairs with it.
     */
    private var bpmHighTimestamp = 0L

    /**
     * Invoked with the chord index 0..7 when the board reports a new current chord; the release
     * callback gets the last detected index when the board sends 127.
     */
    var onChordDetected: ((Int) -> Unit)? = null
    var onChordReleased: ((Int) -> Unit)? = null
    var onManualHalfTriggered: ((D15ManualHalfTrigger) -> Unit)? = null

    var onPlayStyleReceived: ((HardwarePlayStyle) -> Unit)? = null

    // 智能弹唱会话与吉他轨开关 / 音量；可能跨线程读取，故用 @Volatile。
    @Volatile private var isSmartSongSessionActive = false
    @Volatile private var isSmartSongGuitarTrackEnabled = true
    @Volatile private var smartSongGuitarTrackVolume = 1f

    /**
     * Outgoing transport hooks that the owner assigns; commands sent before they are set are lost,
     * even though the state has already been updated.
     */
    var sendCommandHandler: ((D15HardwareCommand) -> Unit)? = null
    var sendSysExHandler: ((ByteArray) -> Unit)? = null

    /**
     * Gate for all inbound traffic and for the custom-chord transfers; when it is false while a
     * transport is up, send is blocked as well.
     */
    private var connectionAuthorized = false

    /**
     * Non-null while a custom-chord read or sync is running; the request methods refuse to start
     * another transfer until clearCustomChordTransfer resets it.
     */
    private var customChordTransfer: CustomChordTransfer? = null
    private var customChordTimeoutJob: Job? = null
    private var customChordVerifyJob: Job? = null
    /**
     * Slots pushed by the current sync, kept so the read-back in the SYNC_VERIFY phase can be
     * compared with exactly what was sent.
     */
    private var pendingCustomChordSyncSlots: List<D15CustomChordSlot>? = null

    // 跟踪当前按下的练习音符。
    private val activePracticeNotes = mutableSetOf<Int>()

    /** ---------- 初始化 & 资源管理 ---------- */

    init {
        audioSessionCoordinator.register(this)
        refreshSoundFonts()
        // The guitar font comes from prefs only if that file is still available; otherwise the
        // default key, then the first available font, then the hardcoded built-in source name are
        // used in turn.
        val storedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val storedSoundFont = storedPrefs.getString(
            KEY_SELECTED_SOUNDFONT,
            SoundFonts.DEFAULT_KEY
        ) ?: SoundFonts.DEFAULT_KEY
        val initialSoundFont = if (_availableSoundFonts.value.any { it.fileName == storedSoundFont }) {
            storedSoundFont
        } else {
            _availableSoundFonts.value.firstOrNull { it.fileName == SoundFonts.DEFAULT_KEY }?.fileName
                ?: _availableSoundFonts.value.firstOrNull()?.fileName
                ?: "__sonivox__"
        }
        // The older single program key is reused only when the stored font survived the
        // availability check, so a program saved for another font is not applied to the fallback
        // font.
        val legacySelectedProgram = if (storedPrefs.getString(KEY_SELECTED_SOUNDFONT, null) == initialSoundFont &&
            storedPrefs.contains(KEY_SELECTED_PROGRAM)
        ) {
            storedPrefs.getInt(KEY_SELECTED_PROGRAM, 25)
        } else null
        // A per-font key such as "program.<fileName>" wins over the older key; preferredProgram
        // then checks that the value exists in that font.
        val savedProgram = if (storedPrefs.contains("program.$initialSoundFont")) {
            storedPrefs.getInt("program.$initialSoundFont", 25)
        } else legacySelectedProgram
        // 伴奏源有独立默认 GeneralUser GS。
        val accompanimentFont = storedPrefs.getString(
            "accompaniment.font", SoundFonts.ACCOMPANIMENT_DEFAULT_KEY
        ).let { saved ->
            if (saved != null && _availableSoundFonts.value.any { it.fileName == saved }) saved
            else SoundFonts.ACCOMPANIMENT_DEFAULT_KEY
        }
        // The value -1 marks "no accompaniment program" (see selectAccompanimentProgram); anything
        // outside 0..127 becomes null.
        val savedAccompanimentProgram = storedPrefs.getInt("accompaniment.program", -1)
            .takeIf { it in 0..127 }

        // All restored preferences are applied in one state update before the engine is configured
        // from that state.
        _state.value = _state.value.copy(
            customChordSlots = loadCustomChordSlots(storedPrefs.getString(KEY_CUSTOM_CHORD_IDS, null)),
            showsSoundingChordPrimary = storedPrefs.getBoolean(
                KEY_SOUNDING_CHORD_PRIMARY,
                false
            ),
            selectedSoundFontName = initialSoundFont,
            selectedGuitarProgram = preferredProgram(initialSoundFont, savedProgram),
            accompanimentSoundFontName = accompanimentFont,
            accompanimentMelodyProgram = savedAccompanimentProgram
        )
        // The source is set even when practice sound is off, so a later start only has to apply
        // the program.
        audioEngine.setSource(_state.value.selectedSoundFontName, _state.value.selectedGuitarProgram)
        // 仅在开启 App 弹奏声音时启动音频引擎。
        if (_state.value.isAppPracticeSoundEnabled) {
            audioEngine.start()
            audioEngine.setProgram(_state.value.selectedGuitarProgram)
        }
    }

    /**
     * Withdrawing authorization drops everything tied to the session: palette link, manual-half
     * capability, chord tracking, a half-received BPM pair, any custom-chord transfer with its
     * timers, and sounding notes.
     */
    fun setConnectionAuthorized(allowed: Boolean) {
        connectionAuthorized = allowed
        if (!allowed) {
            boardPalette.disconnect()
            _supportsManualHalfTrigger.value = false
            activePracticeNotes.clear()
            lastDetectedChordIndex = null
            bpmHighBit = null
            customChordTimeoutJob?.cancel()
            customChordVerifyJob?.cancel()
            customChordTransfer = null
            pendingCustomChordSyncSlots = null
            // The ended transfer no longer shows as running.
            if (_state.value.isCustomChordTransferInProgress) {
                updateState { it.copy(customChordSyncText = "", isCustomChordTransferInProgress = false) }
            }
            audioEngine.stopAllNotes()
        }
    }

    /**
     * Blocks only an unauthorized live connection; while no transport is connected, commands may
     * still be queued for later.
     */
    private fun connectionBlocked(): Boolean =
        transportConnected && !connectionAuthorized

    /**
     * Going to the background resets the palette player, and coming back lets it resume; the
     * foreground flag also feeds the palette gate.
     */
    fun setAppForeground(active: Boolean) {
        appForeground = active
        if (!active) boardPalette.resetPlayer()
        else boardPalette.resumeForeground()
    }

    private fun refreshSoundFonts() {
        _availableSoundFonts.value = SoundFonts.available(context)
    }

    /**
     * Every state change goes through a read-modify-write of the current value; the update is not
     * atomic, so it relies on callers not racing each other.
     */
    private fun updateState(update: (D15HardwareState) -> D15HardwareState) {
        _state.value = update(_state.value)
    }

    fun setShowsSoundingChordPrimary(value: Boolean) {
        updateState { it.copy(showsSoundingChordPrimary = value) }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_SOUNDING_CHORD_PRIMARY, value)
            .apply()
    }

    /**
     * The local state is changed first, so the UI shows the new setting whether the command is
     * sent now or queued.
     */
    fun send(command: D15HardwareCommand) {
        if (connectionBlocked()) return
        applyCommandToState(command)
        // When connected, the command goes out directly and the offline text and counters are
        // cleared; otherwise it replaces any queued command of the same kind.
        val connected = bleManager.isConnected.value || usbMIDIManager.isConnected.value
        if (connected) {
            sendCommandHandler?.invoke(command)
            _pendingCommandText.value = null
            _offlineConfigStatus.value = _offlineConfigStatus.value.copy(hasPendingChanges = false, pendingCount = 0)
        } else {
            addPendingCommand(command)
            _pendingCommandText.value = describeCommand(command)
        }
        updateOfflineStatus(connected)
    }

    /**
     * Goes through send for each default, so while offline the six settings are queued just like
     * user edits.
     */
    fun resetPerformanceSettings() {
        listOf(
            D15HardwareCommand.SetCapo(0),
            D15HardwareCommand.SetBPM(75),
            D15HardwareCommand.SetStyle(HardwarePlayStyle.ARPEGGIO),
            D15HardwareCommand.SetMode(HardwarePlayMode.AUTO),
            D15HardwareCommand.SetRhythm(HardwareRhythmPattern.STANDARD),
            D15HardwareCommand.SetChordBank(ChordBank.C_MAJOR)
        ).forEach { send(it) }
    }

    /**
     * RequestState leaves the state unchanged; every other command copies its single field into
     * the state.
     */
    private fun applyCommandToState(command: D15HardwareCommand) {
        updateState {
            when (command) {
                is D15HardwareCommand.SetMode -> it.copy(mode = command.mode)
                is D15HardwareCommand.SetStyle -> it.copy(style = command.style)
                is D15HardwareCommand.SetCapo -> it.copy(capo = command.capo)
                is D15HardwareCommand.SetBPM -> it.copy(bpm = command.bpm)
                is D15HardwareCommand.SetChordBank -> it.copy(chordBank = command.bank)
                is D15HardwareCommand.SetRhythm -> it.copy(rhythm = command.rhythm)
                D15HardwareCommand.RequestState -> it
            }
        }
    }

    /**
     * Text shown as the pending command while offline; RequestState gives an empty string.
     */
    private fun describeCommand(command: D15HardwareCommand): String =
        when (command) {
            is D15HardwareCommand.SetMode -> "${command.mode.displayName}"
            is D15HardwareCommand.SetStyle -> "${command.style.displayName}"
            is D15HardwareCommand.SetCapo -> "CAPO→${command.capo}"
            is D15HardwareCommand.SetBPM -> "${command.bpm}"
            is D15HardwareCommand.SetChordBank -> "${command.bank.displayName}"
            is D15HardwareCommand.SetRhythm -> "${command.rhythm.displayName}"
            D15HardwareCommand.RequestState -> ""
        }

    /**
     * Keeps only the latest command per kind. Example: SetBPM(90) and then SetBPM(100) while
     * offline leave one BPM entry, 100, at the end of the queue.
     */
    private fun addPendingCommand(command: D15HardwareCommand) {
        val key = pendingCommandKey(command)
        pendingOfflineCommands.removeAll { pendingCommandKey(it) == key }
        pendingOfflineCommands += command
    }

    /**
     * One key per command type; the values of the commands are ignored, so all SetBPM commands
     * share the key "bpm".
     */
    private fun pendingCommandKey(command: D15HardwareCommand): String =
        when (command) {
            is D15HardwareCommand.SetMode -> "mode"
            is D15HardwareCommand.SetStyle -> "style"
            is D15HardwareCommand.SetCapo -> "capo"
            is D15HardwareCommand.SetBPM -> "bpm"
            is D15HardwareCommand.SetChordBank -> "chordBank"
            is D15HardwareCommand.SetRhythm -> "rhythm"
            D15HardwareCommand.RequestState -> "requestState"
        }

    /**
     * Derives the counters from the queue itself, so they match the list after every change.
     */
    private fun updateOfflineStatus(connected: Boolean) {
        _offlineConfigStatus.value = _offlineConfigStatus.value.copy(
            hasPendingChanges = pendingOfflineCommands.isNotEmpty(),
            pendingCount = pendingOfflineCommands.size,
            isConnected = connected
        )
    }

    /**
     * Requires authorization but not a live connection; a null handler drops the queued commands
     * even though the queue is cleared afterwards.
     */
    fun sendPendingOfflineConfigToHardware() {
        if (!connectionAuthorized) return
        if (pendingOfflineCommands.isEmpty()) return
        // Iterates over a copy of the queue, and clear runs only after every command has been
        // passed on.
        pendingOfflineCommands.toList().forEach { sendCommandHandler?.invoke(it) }
        pendingOfflineCommands.clear()
        _pendingCommandText.value = null
        updateOfflineStatus(bleManager.isConnected.value || usbMIDIManager.isConnected.value)
    }

    /**
     * 连接后保留硬件当前配置：清空本次离线草稿。
     */
    fun keepHardwareConfigAfterConnection() {
        // Drops the offline edits without sending them; the local state keeps the edited values,
        // because applyCommandToState ran when they were queued.
        pendingOfflineCommands.clear()
        _pendingCommandText.value = null
        updateOfflineStatus(true)
    }

    /**
     * Only refreshes the connection flag in the offline status; it does not flush the queue.
     */
    fun updateTransportConnection(isConnected: Boolean) {
        updateOfflineStatus(isConnected)
    }

    /** ---------- 输入分类 ---------- */

    fun handleMIDI(status: Int, data1: Int, data2: Int) {
        if (!connectionAuthorized) return
        // The high nibble is the message type and the low nibble the channel. Example: status 0x9F
        // gives type 0x90 on channel 15.
        val type = status and 0xF0
        if (type == 0x80 || type == 0x90) {
            // Note messages count only on channel 0; notes on any other channel are dropped here.
            if (status and 0x0F != 0) return
            // When the palette is in use it gets every channel-0 note, with note-off sent as
            // velocity 0, and the local practice path below is skipped.
            if (boardPalette.uses) {
                boardPalette.note(data1, if (type == 0x80) 0 else data2)
                return
            }
        }
        // CC 120/123（全部声音关闭 / 全部音符关闭）：清空练习发声。
        if (type == 0xB0 && status and 0x0F == 0 && data1 in listOf(120, 123)) {
            boardPalette.resetPlayer()
            activePracticeNotes.clear()
            audioEngine.stopAllNotes()
        }
        // A note-on with velocity 0 is treated as a note-off, as MIDI allows, so both forms remove
        // the note and stop it in the engine.
        when (type) {
            0x90 -> {
                // The note set is updated even when practice sound is off; the engine plays only
                // when practice sound is on and no smart-song session is active.
                if (data2 > 0) {
                    activePracticeNotes += data1
                    if (_state.value.isAppPracticeSoundEnabled && !isSmartSongSessionActive) audioEngine.noteOn(data1, data2)
                } else {
                    activePracticeNotes -= data1
                    if (_state.value.isAppPracticeSoundEnabled && !isSmartSongSessionActive) audioEngine.noteOff(data1)
                }
            }
            0x80 -> {
                activePracticeNotes -= data1
                if (_state.value.isAppPracticeSoundEnabled && !isSmartSongSessionActive) audioEngine.noteOff(data1)
            }
            0xB0 -> {
                // Board control messages arrive as CC on channel 15; the all-notes-off handling
                // above looks only at channel 0.
                if (status and 0x0F == 0x0F) handleIncomingControl(data1, data2)
            }
        }
    }

    private fun handleIncomingControl(controller: Int, value: Int) {
        // Capability and manual-half messages return early, so they never produce a log
        // description.
        if (controller == D15MIDIController.MANUAL_HALF_CAPABILITY) {
            _supportsManualHalfTrigger.value = value == 1
            Log.i("D15ManualFollow", "capability=${_supportsManualHalfTrigger.value}")
            return
        }
        if (controller == D15MIDIController.MANUAL_HALF) {
            // A trigger needs both the reported capability and MANUAL mode; values that
            // D15ManualHalfTrigger.decode rejects are dropped.
            if (_supportsManualHalfTrigger.value && _state.value.mode == HardwarePlayMode.MANUAL) {
                D15ManualHalfTrigger.decode(value)?.let { onManualHalfTriggered?.invoke(it) }
            }
            return
        }
        val description: String? = when (controller) {
            D15MIDIController.MODE -> HardwarePlayMode.fromCC(value)?.let { mode ->
                updateState { it.copy(mode = mode) }
                "${mode.displayName}"
            }
            D15MIDIController.STYLE -> HardwarePlayStyle.fromCC(value)?.let { style ->
                updateState { it.copy(style = style) }
                onPlayStyleReceived?.invoke(style)
                "${style.displayName}"
            }
            D15MIDIController.CAPO -> {
                // The state gets the value clamped to 0..12, while the log line still shows the
                // raw value.
                updateState { it.copy(capo = value.coerceIn(0, 12)) }
                "CAPO: $value"
            }
            D15MIDIController.BPM_LOW -> {
                // Combines the two 7-bit parts when the high part came less than
                // BPM_PAIR_TIMEOUT_MS ago. Example: high 1, low 10 gives (1 shl 7) or 10 = 138;
                // low 10 alone gives 10, which the clamp raises to 40.
                val combined = bpmHighBit
                    ?.takeIf { System.currentTimeMillis() - bpmHighTimestamp < BPM_PAIR_TIMEOUT_MS }
                    ?.let { (it shl 7) or value } ?: value
                // The result is clamped to 40..180, and the stored high part is always consumed,
                // so each high part pairs with at most one low part.
                val bpm = combined.coerceIn(40, 180)
                updateState { it.copy(bpm = bpm) }
                bpmHighBit = null
                "$bpm"
            }
            D15MIDIController.CHORD_BANK -> ChordBank.fromCC(value)?.let { bank ->
                updateState { it.copy(chordBank = bank) }
                "${bank.displayName}"
            }
            D15MIDIController.RHYTHM -> HardwareRhythmPattern.fromCC(value)?.let { rhythm ->
                updateState { it.copy(rhythm = rhythm) }
                "${rhythm.displayName}"
            }
            D15MIDIController.CURRENT_CHORD -> {
                // 127 means the chord was released; values 0..7 select a chord, and any other
                // value changes nothing and returns a null description.
                if (value == 127) {
                    lastDetectedChordIndex?.let { onChordReleased?.invoke(it) }
                    lastDetectedChordIndex = null
                    ""
                } else if (value in 0..7) {
                    // In the CUSTOM bank the names come from the app's slots; otherwise from the
                    // bank's fixed list, and an index outside that list shows "--".
                    val currentBank = _state.value.chordBank
                    val chordNames = if (currentBank == ChordBank.CUSTOM) {
                        _state.value.customChordSlots.map { it.name }
                    } else {
                        currentBank.chordNames
                    }
                    val name = if (value in chordNames.indices) chordNames[value] else "--"
                    updateState { it.copy(currentChordName = name, currentChordIndex = value) }
                    // The state is refreshed on every report, but onChordDetected fires only when
                    // the index differs from the last one, so repeats of the same chord don't fire
                    // it.
                    if (lastDetectedChordIndex != value) {
                        lastDetectedChordIndex = value
                        onChordDetected?.invoke(value)
                    }
                    "$name"
                } else null
            }
            D15MIDIController.BPM_HIGH -> {
                // Only stored here; it takes effect when the low part arrives within the timeout.
                bpmHighBit = value
                bpmHighTimestamp = System.currentTimeMillis()
                null
            }
            else -> null
        }
        description?.let {
            Log.d(TAG, "MIDI CC $controller=$value$it")
        }
    }

    /**
     * Indices outside 0..7 are ignored; the slot list is replaced as a whole, saved to prefs and
     * marked as changed but not yet synced to the guitar.
     */
    fun setCustomChordSlot(index: Int, chord: D15CustomChordSlot) {
        if (index !in 0..7) return
        val slots = _state.value.customChordSlots.toMutableList()
        // Assumes the current slot list has at least index+1 entries.
        slots[index] = chord
        updateState { it.copy(customChordSlots = slots) }
        saveCustomChordSlots(slots)
        updateState { it.copy(customChordSyncText = "自定义组已修改，未同步") }
    }

    /**
     * The CUSTOM bank cannot be copied onto itself. The copied slots are saved at once and are not
     * sent to the guitar here.
     */
    fun copyChordBankToCustomSlots(bank: ChordBank) {
        if (bank == ChordBank.CUSTOM) return
        val slots = D15ChordLibrary.slotsFrom(bank)
        saveCustomChordSlots(slots)
        // When the board is on the CUSTOM bank and a chord is held, the displayed chord name is
        // taken from the new slot so it matches at once.
        updateState { current ->
            val activeIndex = lastDetectedChordIndex
                ?.takeIf { current.chordBank == ChordBank.CUSTOM && it in slots.indices }
            current.copy(
                customChordSlots = slots,
                currentChordName = activeIndex?.let { slots[it].name } ?: current.currentChordName,
                currentChordIndex = activeIndex ?: current.currentChordIndex,
                customChordSyncText = "${bank.displayName}"
            )
        }
    }

    /**
     * Reads either the current "chordId:note.note..." list separated by ';' or the older
     * comma-separated id list, and falls back to the default slots when neither gives a complete
     * bank.
     */
    private fun loadCustomChordSlots(encodedIds: String?): List<D15CustomChordSlot> {
        // The new format is recognised by the ':' it contains; null input skips straight to the
        // legacy branch, which returns the defaults.
        if (encodedIds?.contains(':') == true) {
            val slots = encodedIds.split(';').mapNotNull { item ->
                val parts = item.split(':', limit = 2)
                // An item whose id or note list can't be read is dropped, which then fails the
                // slot-count check below.
                val chordId = parts.getOrNull(0)?.toIntOrNull() ?: return@mapNotNull null
                // Notes are saved with 0 for a muted or empty string (see saveCustomChordSlots),
                // so values of 0 or less come back as null; the note count must match
                // STRING_COUNT.
                val stringNotes = parts.getOrNull(1)
                    ?.split('.')
                    ?.map { note -> note.toIntOrNull()?.takeIf { value -> value > 0 } }
                    ?.takeIf { notes -> notes.size == D15CustomChordProtocol.STRING_COUNT } ?: return@mapNotNull null
                runCatching { D15ChordLibrary.preset(chordId, stringNotes) }.getOrNull()
            }
            // Only a complete bank is accepted; a shorter list goes on to the legacy parse.
            if (slots.size == D15CustomChordProtocol.SLOT_COUNT) return slots
        }
        // Legacy form: exactly SLOT_COUNT integer ids separated by commas; any other count gives
        // the defaults.
        val legacyIds = encodedIds
            ?.split(',')
            ?.mapNotNull { it.toIntOrNull() }
            ?.takeIf { it.size == D15CustomChordProtocol.SLOT_COUNT }
            ?: return D15CustomChordProtocol.defaultSlots
        // The return inside the lambda leaves loadCustomChordSlots itself, so one unknown id makes
        // the whole bank the defaults.
        return legacyIds.map { id ->
            D15ChordLibrary.presets.firstOrNull { it.chordId == id }
                ?: return D15CustomChordProtocol.defaultSlots
        }
    }

    /**
     * Writes the same format that loadCustomChordSlots reads first, so a saved bank is restored
     * slot for slot.
     */
    private fun saveCustomChordSlots(slots: List<D15CustomChordSlot>) {
        val encoded = slots.joinToString(";") { slot ->
            buildString {
                append(slot.chordId)
                append(':')
                // Null string notes are written as 0 to keep the '.'-separated positions fixed.
                append(slot.stringNotes.joinToString(".") { (it ?: 0).toString() })
            }
        }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_CUSTOM_CHORD_IDS, encoded)
            .apply()
    }

    /**
     * 把 APP 当前 8 组自定义和弦推给吉他，然后回读确认保存。
     */
    fun syncCustomChordBankToHardware() {
        // The flow is: push the bank, then after 350 ms read it back, and finish on an ACK or on a
        // read-back equal to what was sent. Each phase has its own 4-second timeout.
        if (!connectionAuthorized) return
        if (!transportConnected) {
            updateState { it.copy(customChordSyncText = "请先连接吉他") }
            return
        }
        // Only one transfer at a time; a call during a running read or sync does nothing.
        if (customChordTransfer != null) return
        val slots = _state.value.customChordSlots
        // A snapshot of the slots is kept, so edits made during the sync don't affect the
        // comparison with the read-back.
        pendingCustomChordSyncSlots = slots
        customChordTransfer = CustomChordTransfer.SYNC
        updateState { it.copy(customChordSyncText = "正在同步自定义组...", isCustomChordTransferInProgress = true) }
        sendSysExHandler?.invoke(D15CustomChordProtocol.makeSetBank(slots))
        scheduleCustomChordTimeout(
            CustomChordTransfer.SYNC,
            "同步超时，请重试"
        )
        // The read-back goes out only if no ACK, timeout or disconnect has ended the SYNC phase
        // during the delay; scheduling the new timeout cancels the SYNC one.
        customChordVerifyJob = viewModelScope.launch {
            delay(350)
            // The verify phase has an empty timeout text, so a missing read-back just clears the
            // status line.
            if (customChordTransfer == CustomChordTransfer.SYNC && transportConnected) {
                customChordTransfer = CustomChordTransfer.SYNC_VERIFY
                updateState { it.copy(customChordSyncText = "正在确认保存...") }
                sendSysExHandler?.invoke(D15CustomChordProtocol.makeReadRequest())
                scheduleCustomChordTimeout(CustomChordTransfer.SYNC_VERIFY, "")
            }
        }
    }

    /**
     * Asks the guitar for its custom bank; the reply is handled in handleSysExMessage and replaces
     * both the app's slots and the saved prefs.
     */
    fun requestCustomChordBankFromHardware() {
        if (!connectionAuthorized) return
        if (!transportConnected) {
            updateState { it.copy(customChordSyncText = "请先连接吉他") }
            return
        }
        // A running transfer blocks a new read request.
        if (customChordTransfer != null) return
        customChordTransfer = CustomChordTransfer.READ
        updateState { it.copy(customChordSyncText = "正在从吉他读取...", isCustomChordTransferInProgress = true) }
        sendSysExHandler?.invoke(D15CustomChordProtocol.makeReadRequest())
        scheduleCustomChordTimeout(
            CustomChordTransfer.READ,
            "读取超时，请重试"
        )
    }

    /**
     * Each message is tried as a palette frame first, then as a custom-chord ACK, then as a bank
     * response; anything else is dropped.
     */
    fun handleSysExMessage(message: ByteArray) {
        if (!connectionAuthorized) return
        // A message that parses as a palette frame goes only to the palette and never reaches the
        // custom-chord checks.
        D15PaletteFrame.parse(message)?.let { frame ->
            boardPalette.receive(frame)
            return
        }
        // An ACK completes a sync in either phase; during a read, or with no transfer running, it
        // is ignored.
        if (D15CustomChordProtocol.isAck(message)) {
            if (customChordTransfer == CustomChordTransfer.SYNC ||
                customChordTransfer == CustomChordTransfer.SYNC_VERIFY
            ) {
                clearCustomChordTransfer("自定义组已保存到吉他")
            }
            return
        }
        // Chords are rebuilt from the reported ids and notes before use; a bank response with no
        // transfer running, or during the SYNC phase, is ignored.
        val hardwareSlots = D15CustomChordProtocol.parseBankResponse(message) ?: return
        val slots = hardwareSlots.map { D15ChordLibrary.preset(it.chordId, it.stringNotes) }
        val kind = customChordTransfer
        when (kind) {
            CustomChordTransfer.READ -> {
                saveCustomChordSlots(slots)
                clearCustomChordTransfer("已从吉他读取自定义组", slots)
            }
            CustomChordTransfer.SYNC_VERIFY -> {
                // List equality decides success, so every slot must come back with the same chord
                // and notes; a mismatch ends the transfer with an empty status and keeps the app's
                // slots.
                if (slots == pendingCustomChordSyncSlots) {
                    saveCustomChordSlots(slots)
                    clearCustomChordTransfer("自定义组已保存到吉他", slots)
                } else {
                    clearCustomChordTransfer("")
                }
            }
            else -> Unit
        }
    }

    /**
     * Replaces any earlier timeout; the job finishes the transfer only if the same kind is still
     * running, so a timeout from an older phase cannot end a newer one.
     */
    private fun scheduleCustomChordTimeout(kind: CustomChordTransfer, timeoutText: String) {
        customChordTimeoutJob?.cancel()
        customChordTimeoutJob = viewModelScope.launch {
            delay(4_000)
            // 4 seconds after scheduling, a transfer still in this phase is cleared and the
            // timeout text is shown.
            if (customChordTransfer == kind) {
                clearCustomChordTransfer(timeoutText)
            }
        }
    }

    /**
     * Single exit for every transfer outcome: cancels both jobs, resets the transfer fields and
     * updates the status; slots are replaced only when a bank was received.
     */
    private fun clearCustomChordTransfer(
        text: String,
        slots: List<D15CustomChordSlot>? = null
    ) {
        customChordVerifyJob?.cancel()
        customChordTimeoutJob?.cancel()
        customChordVerifyJob = null
        customChordTimeoutJob = null
        customChordTransfer = null
        pendingCustomChordSyncSlots = null
        updateState {
            it.copy(
                customChordSlots = slots ?: it.customChordSlots,
                customChordSyncText = text,
                isCustomChordTransferInProgress = false
            )
        }
    }

    /**
     * True when either BLE or USB MIDI reports a connection; send and
     * sendPendingOfflineConfigToHardware compute the same check inline.
     */
    private val transportConnected
        get() = bleManager.isConnected.value || usbMIDIManager.isConnected.value

    /**
     * 开关 App 本机练习发声。
     */
    fun applyLocalPracticeSound(isEnabled: Boolean) {
        // Turning sound off resets the palette player first; turning it on restarts the engine and
        // applies the selected guitar program.
        if (!isEnabled) boardPalette.resetPlayer()
        updateState { it.copy(isAppPracticeSoundEnabled = isEnabled) }
        if (isEnabled) {
            audioEngine.start()
            audioEngine.setProgram(_state.value.selectedGuitarProgram)
        } else {
            audioEngine.stop()
        }
    }

    // 保存的程序号若在该音源不可用，回退到音源默认程序，再回退到该音源第一项。
    private fun preferredProgram(fontFileName: String, saved: Int?): Int {
        // Example: saved 30 in a font that lists 0, 24 and 25 with default 25 gives 25; if 25 is
        // missing too, 0 is used; with an empty list, the default number is returned unchecked.
        val available = SoundFonts.programs(context, fontFileName).map { it.first }
        saved?.takeIf { it in available }?.let { return it }
        val defaultProgram = SoundFonts.defaultProgram(fontFileName)
        return defaultProgram.takeIf { it in available } ?: available.firstOrNull() ?: SoundFonts.defaultProgram(fontFileName)
    }

    /**
     * Sets the same font and program again on the engine, for example after a failed switch
     * reported through soundFontSwitchStatus.
     */
    fun retrySelectedSoundFont() {
        audioEngine.setSource(_state.value.selectedSoundFontName, _state.value.selectedGuitarProgram)
    }

    /**
     * Only programs offered by the current guitar font are accepted; the value is saved both under
     * the global key and under that font's own key.
     */
    fun selectGuitarProgram(program: Int) {
        if (guitarProgramOptions.any { it.first == program }) {
            updateState { it.copy(selectedGuitarProgram = program) }
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putInt(KEY_SELECTED_PROGRAM, program)
                .putInt("program.${_state.value.selectedSoundFontName}", program).apply()
            audioEngine.setProgram(program)
        }
    }

    /**
     * Files that are not in the available list are ignored; after an import or delete the list
     * must be refreshed before this call.
     */
    fun selectSoundFont(fileName: String) {
        if (_availableSoundFonts.value.any { it.fileName == fileName }) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val current = _state.value
            // A program saved earlier for the new font is restored if it is still valid; otherwise
            // preferredProgram picks the font's default.
            val program = preferredProgram(
                fileName,
                if (prefs.contains("program.$fileName")) prefs.getInt("program.$fileName", 25) else null
            )
            // The old font's program is saved before the switch, so returning to that font later
            // restores it.
            prefs.edit().putInt("program.${current.selectedSoundFontName}", current.selectedGuitarProgram).apply()
            updateState { it.copy(selectedSoundFontName = fileName, selectedGuitarProgram = program) }
            prefs.edit().putString(KEY_SELECTED_SOUNDFONT, fileName).putInt(KEY_SELECTED_PROGRAM, program).apply()
            audioEngine.setSource(fileName, program)
        }
    }

    /** 选择伴奏音源，并清除已保存的伴奏程序。 */
    fun selectAccompanimentSoundFont(fileName: String) {
        // Selecting an unavailable file does nothing; the saved program is removed rather than set
        // to -1, and init treats both cases as null.
        if (_availableSoundFonts.value.any { it.fileName == fileName }) {
            updateState {
                // 切换音源后旧程序号可能不再可用，重置为空。
                it.copy(
                    accompanimentSoundFontName = fileName,
                    accompanimentMelodyProgram = null
                )
            }
            context
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString("accompaniment.font", fileName)
                .remove("accompaniment.program")
                .apply()
        }
    }

    /**
     * Null clears the accompaniment program and is stored as -1; a non-null value must be offered
     * by the accompaniment font.
     */
    fun selectAccompanimentProgram(program: Int?) {
        if (program == null || accompanimentProgramOptions.any { it.first == program }) {
            updateState { it.copy(accompanimentMelodyProgram = program) }
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putInt("accompaniment.program", program ?: -1).apply()
        }
    }

    /**
     * A failed import sets the status text to empty and leaves the selection unchanged.
     */
    fun importSoundFont(uri: Uri) {
        val fileName = SoundFonts.importFrom(context, uri)
        if (fileName == null) {
            _pendingCommandText.value = ""
            return
        }
        // The list is refreshed first, because selectSoundFont accepts only fonts that are in the
        // list.
        refreshSoundFonts()
        selectSoundFont(fileName)
        _pendingCommandText.value = "${SoundFonts.displayName(fileName)}"
    }

    /** Deletes an imported SoundFont and moves any guitar or accompaniment
     *  selection that used it back to a default source. */
    fun deleteImportedSoundFont(fileName: String) {
        if (SoundFonts.isSonivox(fileName)) return          // Sonivox is never deleted
        if (!SoundFonts.isImported(context, fileName)) return
        // Which selections used the file is read before the deletion, because afterwards the state
        // can't be matched against the list.
        val wasAccompanimentSelected = _state.value.accompanimentSoundFontName == fileName
        val wasGuitarSelected = _state.value.selectedSoundFontName == fileName
        SoundFonts.deleteImported(context, fileName)
        // After the refresh the deleted file is gone; the accompaniment reset happens only if the
        // default accompaniment font is still in the list.
        refreshSoundFonts()
        if (wasAccompanimentSelected) {
            selectAccompanimentSoundFont(SoundFonts.ACCOMPANIMENT_DEFAULT_KEY)
        }
        if (wasGuitarSelected) {
            // 回退到默认吉他音源，否则第一项，最后用 Sonivox。
            val fallback = _availableSoundFonts.value.firstOrNull { it.fileName == SoundFonts.DEFAULT_KEY }?.fileName
                           ?: _availableSoundFonts.value.firstOrNull()?.fileName ?: "__sonivox__"
            selectSoundFont(fallback)
        }
    }

    /**
     * 进入或退出智能弹唱会话；状态切换时清空正在发声的练习音符。
     */
    fun setSmartSongSessionActive(active: Boolean) {
        // Sounding notes are stopped only on a real change, so setting the same value twice
        // doesn't cut off notes.
        if (active != isSmartSongSessionActive) {
            boardPalette.resetPlayer()
            activePracticeNotes.clear()
            audioEngine.stopAllNotes()
        }
        isSmartSongSessionActive = active
        // While a session runs, the engine uses the stored guitar-track volume; leaving stops song
        // playback and returns the volume to full.
        if (active) {
            audioEngine.setSmartSongVolume(smartSongGuitarTrackVolume)
        } else {
            stopSongPlayback()
            audioEngine.setSmartSongVolume(1f)
        }
    }

    /**
     * 接收乐库开关与音量（0...1）。
     * 开关关时立即停掉已发声的伴奏避免尾音残留。
     */
    fun setSmartSongGuitarTrack(enabled: Boolean, volume: Float) {
        // The volume is clamped to 0..1 and is applied at once only during a session; otherwise
        // setSmartSongSessionActive applies it when the session starts.
        isSmartSongGuitarTrackEnabled = enabled
        smartSongGuitarTrackVolume = volume.coerceIn(0f, 1f)
        if (!enabled) stopSongPlayback()
        // Disabling the track also blocks the playSongChord and playSmartSongChord paths below
        // until it is enabled again.
        if (isSmartSongSessionActive) audioEngine.setSmartSongVolume(smartSongGuitarTrackVolume)
    }

    /**
     * These methods pass the call straight to the engine without checking practice sound, the
     * guitar track or the session.
     */
    fun setPhoneBeatTail(enabled: Boolean) = audioEngine.setPhoneBeatTail(enabled)

    fun holdSmartSongAtBoundary() = audioEngine.holdSmartSongAtBoundary()

    fun setSmartSongGuitarPitchCorrection(semitones: Int) {
        audioEngine.setSmartSongGuitarPitchCorrection(semitones)
    }

    fun setSmartSongGuitarExpression(mode: SmartSongGuitarExpressionMode) =
        audioEngine.setSmartSongGuitarExpression(mode)

    fun setSmartSongExpressionBars(bars: List<SongBar>) =
        audioEngine.setSmartSongExpressionBars(bars)

    /**
     * 按和弦名在手机上播放弹唱和弦。
     */
    fun playSongChord(chordName: String, bpm: Int) {
        // Needs both practice sound and the guitar track; a chord name that D15ChordResolver can't
        // resolve plays nothing.
        if (!_state.value.isAppPracticeSoundEnabled || !isSmartSongGuitarTrackEnabled) return
        val now = _state.value
        // Capo, rhythm and style come from the current board state; only the BPM comes from the
        // caller.
        val chord = D15ChordResolver.resolve(chordName) ?: return
        val stringNotes = chord.stringNotes
        // 时值固定 4 拍，拍号单位 4。
        audioEngine.playSongChord(
            stringNotes,
            now.capo,
            now.rhythm,
            now.style,
            4.0,
            4,
            bpm
        )
    }

    /**
     * Plays explicit string notes for a caller-given length; the style defaults to the board's
     * current style, and the pattern starts at step 0 unless told otherwise.
     */
    fun playSongChord(
        stringNotes: List<Int?>,
        durationBeats: Double,
        beatUnit: Int,
        bpm: Int,
        patternStartStep: Int = 0,
        style: HardwarePlayStyle = _state.value.style,
        expressionStartBeat: Double? = null
    ) {
        // Capo and rhythm are read from the state when the call is made, so a board change takes
        // effect from the next chord.
        if (!_state.value.isAppPracticeSoundEnabled || !isSmartSongGuitarTrackEnabled) return
        val now = _state.value
        audioEngine.playSongChord(
            stringNotes,
            now.capo,
            now.rhythm,
            style,
            durationBeats,
            beatUnit,
            bpm,
            patternStartStep,
            expressionStartBeat
        )
    }

    /**
     * 智能弹唱的和弦播放路径。
     */
    fun playSmartSongChord(
        stringNotes: List<Int?>,
        bpm: Int,
        restartsPattern: Boolean,
        expressionStartBeat: Double? = null,
        beatUnit: Int = 4,
        authorizedDurationBeats: Double? = null,
        completesSectionOnTap: Boolean = false
    ) {
        // Uses the board's capo, rhythm and style together with the caller's timing flags; it is
        // gated like the other song chord paths.
        if (!_state.value.isAppPracticeSoundEnabled || !isSmartSongGuitarTrackEnabled) return
        val now = _state.value
        audioEngine.playSmartSongChord(stringNotes, now.capo, now.rhythm, now.style, bpm, restartsPattern, expressionStartBeat, beatUnit, authorizedDurationBeats, completesSectionOnTap)
    }

    /**
     * 停止当前弹唱播放，直接播放当前和弦组第 index 个和弦。
     */
    fun playSmartSongWrongKey(index: Int, bpm: Int) {
        if (!_state.value.isAppPracticeSoundEnabled || !isSmartSongGuitarTrackEnabled) return
        val now = _state.value
        // In the CUSTOM bank the notes come from the app's slots; otherwise the bank's chord name
        // is resolved. An unknown index or chord plays nothing and leaves the current playback
        // running.
        val notes = when (now.chordBank) {
            ChordBank.CUSTOM -> now.customChordSlots.getOrNull(index)?.stringNotes
            else -> now.chordBank.chordNames.getOrNull(index)?.let { D15ChordResolver.resolve(it)?.stringNotes }
        } ?: return
        // The current song playback is stopped only after the notes are found, and the chord is
        // then played with restartsPattern set to true.
        audioEngine.stopSongPlayback()
        audioEngine.playSmartSongChord(notes, now.capo, now.rhythm, now.style, bpm, true)
    }

    /**
     * Passes straight to the engine without checking practice sound or the guitar track.
     */
    fun releaseSmartSongChord() = audioEngine.releaseSmartSongChord()

    /** 停止弹唱播放。 */
    fun stopSongPlayback() {
        audioEngine.stopSongPlayback()
    }

    private var isCleanedUp = false

    /**
     * The flag makes this idempotent, so a manual call followed by onCleared releases everything
     * only once.
     */
    fun cleanup() {
        if (isCleanedUp) return
        isCleanedUp = true
        audioRouteRecoveryJob?.cancel()
        audioRouteRecoveryJob = null
        boardPalette.resetPlayer()
        audioSessionCoordinator.unregister(this)
        audioEngine.stop()
    }

    override fun onCleared() {
        super.onCleared()
        cleanup()
    }

    /**
     * The palette receives every session event; only an output-route change makes this controller
     * rebuild its own audio backend.
     */
    override fun onAudioSessionEvent(event: AppAudioSessionEvent) {
        boardPalette.onAudioEvent(event)
        // Events after cleanup are ignored, so a route change cannot restart a stopped engine.
        val routeEvent = event as? AppAudioSessionEvent.OutputRouteChanged ?: return
        if (isCleanedUp) return
        Log.i(
            TAG,
            "audio output route changed; rebuilding practice backend " +
                "added=${routeEvent.addedDeviceTypes} removed=${routeEvent.removedDeviceTypes}"
        )
        audioRouteRecoveryJob?.cancel()
        audioRouteRecoveryJob = null
        // With practice sound off, nothing is restarted; applyLocalPracticeSound starts the engine
        // when sound is turned back on.
        if (!_state.value.isAppPracticeSoundEnabled) return
        audioEngine.stop()
        // 短暂等待后再重建音频后端。
        audioRouteRecoveryJob = viewModelScope.launch {
            delay(AUDIO_ROUTE_RECOVERY_DELAY_MS)
            // Both flags are checked again after the delay, because cleanup or turning practice
            // sound off may have happened meanwhile.
            if (
                !isCleanedUp &&
                _state.value.isAppPracticeSoundEnabled
            ) {
                audioEngine.start()
                audioEngine.setProgram(_state.value.selectedGuitarProgram)
                audioEngine.setSmartSongVolume(if (isSmartSongSessionActive) smartSongGuitarTrackVolume else 1f)
            }
        }
    }

    /**
     * SYNC waits for the push to be acknowledged, SYNC_VERIFY waits for the read-back, and READ
     * waits for a bank response.
     */
    private enum class CustomChordTransfer { SYNC, SYNC_VERIFY, READ }

    /**
     * Preference keys and timing constants; changing a key loses the values already saved under
     * the old name.
     */
    companion object {
        private const val TAG = "D15HardwareController"
        private const val PREFS_NAME = "D15GuitarPrefs"
        private const val KEY_SELECTED_SOUNDFONT = "D15SelectedSoundFontName"
        private const val KEY_SELECTED_PROGRAM = "D15SelectedGuitarProgram"
        private const val KEY_CUSTOM_CHORD_IDS = "D15CustomChordIdsV1"
        private const val KEY_SOUNDING_CHORD_PRIMARY = "D15ChordDisplayShowsSoundingPrimary"
        /**
         * A BPM high part older than this is discarded, and the low value is then used on its own;
         * the route delay is the wait before the engine restarts.
         */
        private const val BPM_PAIR_TIMEOUT_MS = 500L
        private const val AUDIO_ROUTE_RECOVERY_DELAY_MS = 150L
    }
}
