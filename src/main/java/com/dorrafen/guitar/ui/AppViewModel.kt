/*
 * Builds and wires the device, song, update and library components for the guitar app, and owns
 * the single active transport they all talk through. Incoming MIDI and SysEx from the BLE and USB
 * managers pass first through the identity session and then, once allowed, to the OTA session and
 * the board peripherals. Outgoing frames leave through sendIdentityFrame, sendActiveCommand or
 * sendOTAFrames on whichever transport selectTransport picked. Shared flags such as foreground,
 * songPlayerActive, librarySurfaceAvailable and otaBusy gate downloads, the official-song
 * invitation, key guidance and firmware updates, so the setters refresh those gates after changing
 * a flag. Coroutines started in init keep flows in sync and drive two tick loops until the view
 * model is cleared.
 */
package com.dorrafen.guitar.ui

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorrafen.guitar.BuildConfig
import com.dorrafen.guitar.audio.D15ConnectionFeedback
import com.dorrafen.guitar.ble.BLEGuitarManager
import com.dorrafen.guitar.chart.ChartLibraryManager
import com.dorrafen.guitar.identity.D15IdentitySession
import com.dorrafen.guitar.midi.D15BoardSettings
import com.dorrafen.guitar.midi.D15HardwareCommand
import com.dorrafen.guitar.midi.D15HardwareController
import com.dorrafen.guitar.midi.D15KeyGuidanceLink
import com.dorrafen.guitar.midi.D15TailModes
import com.dorrafen.guitar.midi.D15TailSelection
import com.dorrafen.guitar.midi.HardwarePlayMode
import com.dorrafen.guitar.midi.SmartSongSpeaker
import com.dorrafen.guitar.ota.D15OTADownload
import com.dorrafen.guitar.ota.D15OTAProtocol
import com.dorrafen.guitar.ota.D15OTARelease
import com.dorrafen.guitar.ota.D15OTASession
import com.dorrafen.guitar.ota.D15OTAUpdater
import com.dorrafen.guitar.song.D15OfficialSongDownload
import com.dorrafen.guitar.song.D15OfficialSongInvitation
import com.dorrafen.guitar.song.D15OnlineLibrary
import com.dorrafen.guitar.song.Song
import com.dorrafen.guitar.song.SongLibraryTextIndex
import com.dorrafen.guitar.song.SongPracticeController
import com.dorrafen.guitar.song.accompaniment.SmartSongAccompanimentEngine
import com.dorrafen.guitar.update.AppUpdatePreferences
import com.dorrafen.guitar.update.D15AppUpdates
import com.dorrafen.guitar.usb.USBMIDIManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.random.Random
import org.json.JSONObject
import java.util.Locale

class AppViewModel(app: Application) : AndroidViewModel(app) {
    val bleManager = BLEGuitarManager(app)
    val usbMIDIManager = USBMIDIManager(app)
    /**
     * The hardware controller is given both transport managers directly, but its outgoing commands
     * and SysEx are routed through the handlers set in wireCallbacks, so they follow the active
     * transport and identity checks.
     */
    val hardware = D15HardwareController(app, bleManager, usbMIDIManager)
    val songPractice = SongPracticeController(app)
    val smartSongAccompaniment = SmartSongAccompanimentEngine(app)
    val chartLibrary = ChartLibraryManager(app)
    /**
     * Backing store for the adapter below, which maps AppUpdatePreferences properties one to one
     * onto keys in this file.
     */
    private val appUpdatePrefs = app.getSharedPreferences("D15AppUpdates", Context.MODE_PRIVATE)
    internal val appUpdates = D15AppUpdates(
        viewModelScope,
        object : AppUpdatePreferences {
            // Reads Long.MIN_VALUE until a check time has been stored; apply() writes
            // asynchronously, so the value is visible in memory at once but reaches disk later.
            override var lastAutomaticCheckMillis: Long
                get() = appUpdatePrefs.getLong("lastAutomaticCheckMillis", Long.MIN_VALUE)
                set(value) {
                    appUpdatePrefs.edit().putLong("lastAutomaticCheckMillis", value).apply()
                }

            // Defaults to 0 until a version has been stored, so any positive version code compares
            // higher.
            override var highestPromptedVersion: Long
                get() = appUpdatePrefs.getLong("highestPromptedVersion", 0L)
                set(value) {
                    appUpdatePrefs.edit().putLong("highestPromptedVersion", value).apply()
                }
        },
        BuildConfig.VERSION_CODE.toLong()
    )
    internal val connectionFeedback = D15ConnectionFeedback(app)
    private val invitationPrefs =
        app.getSharedPreferences("D15OfficialSongs", Context.MODE_PRIVATE)
    /**
     * The first lambda reads whether the invitation was handled and the second marks it handled;
     * nothing in this class clears the flag again.
     */
    internal val officialSongInvitation = D15OfficialSongInvitation(
        {
            invitationPrefs.getBoolean(
                OFFICIAL_SONG_INVITATION_HANDLED_KEY,
                false
            )
        },
        {
            invitationPrefs.edit()
                .putBoolean(OFFICIAL_SONG_INVITATION_HANDLED_KEY, true)
                .apply()
        },
        viewModelScope,
    )
    private val otaPrefs = app.getSharedPreferences("D15OTADiagnostics", Context.MODE_PRIVATE)
    /**
     * The session gets its frame sender, a clock, a random identifier drawn from 1 to 0x3FFF
     * inclusive, a reconnect hook and a failure recorder. The recorder stores only the most recent
     * failure, overwriting the previous JSON under the same key.
     */
    internal val otaUpdater = D15OTAUpdater(
        viewModelScope,
        D15OTASession(
            this::sendOTAFrames,
            SystemClock::elapsedRealtime,
            { Random.nextInt(1, 0x4000) },
            this::reconnectAfterFirmwareUpdate,
            { failure ->
                val value = JSONObject()
                    .put("recorded_at", System.currentTimeMillis())
                    .put("failed_stage", failure.stage.name)
                    .put("status", failure.status)
                    .put("device", failure.device)
                    .put("hardware", failure.hardware)
                    .put("current_version", failure.fromVersion)
                    .put("version", failure.toVersion)
                    .put("rejected_command", failure.command)
                    .put("rejected_code", failure.code)
                    .put("rejected_state", failure.rejectedState)
                otaPrefs.edit().putString("OTALastFailure", value.toString()).apply()
            },
        ),
        { startFirmwareUpdate() },
        {
            // This start gate reads officialSongs and onlineLibrary, which are initialized further
            // down, so it may only be invoked once construction has finished. It allows an update
            // only in the foreground while no official download, online library work or song
            // import is running.
            foreground &&
                !officialSongs.state.value.busy &&
                !onlineLibrary.state.value.busy &&
                !onlineLibrary.state.value.loading &&
                !onlineLibrary.state.value.searchPending &&
                !songPractice.importProgress.value.isRunning
        },
        false,
    ).apply { setRoundTripTesting(otaPrefs.getBoolean(OTA_ROUND_TRIP_TESTING_KEY, false)) }
    private val speakerPrefs = app.getSharedPreferences("D15SmartSongSpeakerPrefs", Context.MODE_PRIVATE)
    private val tailPrefs = app.getSharedPreferences("D15TailPrefs", Context.MODE_PRIVATE)
    /**
     * Starts with the stored tail selection, where the guitar beat is on and the phone beat is off
     * when nothing is stored; the last lambda saves both flags whenever the modes change.
     */
    internal val tailModes = D15TailModes(
        D15TailSelection(
            guitar = tailPrefs.getBoolean(TAIL_GUITAR_KEY, true),
            phone = tailPrefs.getBoolean(TAIL_PHONE_KEY, false)
        ),
        this::sendIdentityFrame,
        SystemClock::elapsedRealtime,
        this::nextBoardSequence,
        hardware::setPhoneBeatTail,
        { modes ->
            tailPrefs.edit()
                .putBoolean(TAIL_GUITAR_KEY, modes.guitar)
                .putBoolean(TAIL_PHONE_KEY, modes.phone)
                .apply()
        }
    )
    /**
     * Board settings, the speaker, tail modes and key guidance share nextBoardSequence, so their
     * frames draw from one counter.
     */
    internal val boardSettings = D15BoardSettings(
        this::sendIdentityFrame,
        SystemClock::elapsedRealtime,
        this::nextBoardSequence
    )
    internal val smartSongSpeaker = SmartSongSpeaker(
        this::sendIdentityFrame,
        SystemClock::elapsedRealtime,
        this::nextBoardSequence,
        speakerPrefs.getBoolean(SPEAKER_SKIP_NOTICE_KEY, false),
        { speakerPrefs.edit().putBoolean(SPEAKER_SKIP_NOTICE_KEY, it).apply() }
    )
    internal val keyGuidance = D15KeyGuidanceLink(
        this::sendIdentityFrame,
        this::nextBoardSequence,
    )
    /**
     * Last value handed out by nextBoardSequence, always within 0 to 127.
     */
    private var boardSequence = 0
    internal var songPlayerActive = false
    internal var foreground = true
    /**
     * Either TRANSPORT_BLE, TRANSPORT_USB or null; selectTransport and the onMIDIClosed callbacks
     * are the only places that change it.
     */
    private var activeTransport: String? = null
    /**
     * Incremented on each transport change in selectTransport, so OTA tokens built for an earlier
     * connection stop matching otaTransportToken.
     */
    private var transportGeneration = 0L
    internal var bleReady = false
    internal var usbReady = false
    /**
     * BLE address captured when a firmware update starts; it stays null for a USB update, which
     * leaves reconnectAfterFirmwareUpdate with nothing to do.
     */
    private var otaReconnectAddress: String? = null
    /**
     * On authorization the callback enables hardware unless an update is running, remembers the
     * BLE device only when BLE is active, and asks for the board state. On loss it detaches every
     * peripheral link and stops the timeline and accompaniment.
     */
    val identity = D15IdentitySession(
        this::sendIdentityFrame,
        SystemClock::elapsedRealtime,
    ) { authorized ->
        hardware.setConnectionAuthorized(authorized && !otaBusy)
        if (authorized) {
            if (activeTransport == TRANSPORT_BLE) bleManager.rememberAcceptedDevice()
            sendActiveCommand(D15HardwareCommand.RequestState)
        } else {
            tailModes.connection(null)
            boardSettings.connection(false)
            smartSongSpeaker.connection(false)
            keyGuidance.connection(null, null, false)
            songPractice.stopTimeline()
            smartSongAccompaniment.stop()
        }
    }
    /**
     * The gate lambda reads librarySurfaceAvailable, declared just below, which is fine because
     * the lambda is only evaluated after construction.
     */
    internal val officialSongs: D15OfficialSongDownload = D15OfficialSongDownload(app, viewModelScope, identity, songPractice) {
        librarySurfaceAvailable && !otaBusy && !otaUpdater.download.value.busy && !songPlayerActive
    }
    private var librarySurfaceAvailable = false
    /**
     * Unlike official downloads, the online library may also run without a visible library surface
     * while official songs are eligible, but never while an official download is busy.
     */
    internal val onlineLibrary: D15OnlineLibrary = D15OnlineLibrary(app, viewModelScope, officialSongs, songPractice) {
        (librarySurfaceAvailable || officialSongs.eligible.value) &&
            !otaBusy && !otaUpdater.download.value.busy && !songPlayerActive && !officialSongs.state.value.busy
    }
    /**
     * Last completed index, passed to the next build; it is updated only when a build finishes, so
     * a build cancelled by mapLatest leaves it unchanged.
     */
    private var previousLibraryIndex: SongLibraryTextIndex? = null
    /**
     * Rebuilds the text index whenever bundled or imported songs change or the online library
     * revision moves; revision changes alone trigger a rebuild because catalog rows are read
     * inside the combine. Builds run on Dispatchers.Default, a newer source cancels a running
     * build, and the flow holds null until the first index is ready.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    internal val songLibraryIndex: StateFlow<SongLibraryTextIndex?> = combine(
        songPractice.bundledSongs,
        songPractice.importedSongs,
        onlineLibrary.state
            .map { state -> state.revision }
            .distinctUntilChanged()
    ) { bundled, imported, _ -> onlineLibrary.catalog.rows(bundled + imported).map { it.item } }
        .distinctUntilChanged()
        .mapLatest { source ->
            val previous = previousLibraryIndex
            val index = withContext(Dispatchers.Default) {
                SongLibraryTextIndex(source, previous)
            }
            previousLibraryIndex = index
            index
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    companion object {
        private const val TAIL_GUITAR_KEY = "tail.guitar.beat.v1"
        private const val TAIL_PHONE_KEY = "tail.phone.beat.v1"
        private const val TRANSPORT_BLE = "BLE"
        private const val TRANSPORT_USB = "USB"
        private const val SPEAKER_SKIP_NOTICE_KEY = "skipNotice"
        private const val OTA_ROUND_TRIP_TESTING_KEY = "D15.OTA.roundTripTesting"
        private const val OFFICIAL_SONG_INVITATION_HANDLED_KEY = "D15.OfficialSongs.InvitationHandled.v1"
        // Upper bound on firmware bytes read in loadFirmwareFile.
        private const val MAX_FIRMWARE_BYTES = D15OTAProtocol.MAX_SIZE
    }

    /**
     * Derived from the OTA session state at each read rather than cached, so checks always see the
     * current session.
     */
    internal val otaBusy: Boolean get() = otaUpdater.session.state.value.busy

    /**
     * Repeated calls with the same value return early. Hiding the surface cancels online library
     * work only when official songs are not eligible, since eligibility keeps the library allowed
     * by its own gate.
     */
    internal fun setLibrarySurfaceAvailable(available: Boolean) {
        if (librarySurfaceAvailable == available) return
        librarySurfaceAvailable = available
        refreshOfficialSongInvitation()
        if (!available && !officialSongs.eligible.value &&
            (onlineLibrary.state.value.loading ||
                onlineLibrary.state.value.searchPending ||
                onlineLibrary.state.value.busy)
        ) {
            onlineLibrary.cancel()
        }
    }

    internal fun refreshOfficialSongInvitation() {
        // The invitation is offered only when not updating, and shown only while no download or
        // import runs. The last flag also requires the identity to sit on the current transport.
        officialSongInvitation.update(
            (officialSongs.eligible.value || identity.state.value.canActivateSongs) && !otaBusy,
            foreground && librarySurfaceAvailable && !songPlayerActive && !otaUpdater.download.value.busy &&
                !officialSongs.state.value.busy && !songPractice.importProgress.value.isRunning,
            songPractice.importedSongs.value.isNotEmpty() ||
                songPractice.bundledSongs.value.isNotEmpty(),
            identity.state.value.canActivateSongs &&
                identity.state.value.transport == activeTransport,
        )
    }

    /**
     * The preference is written only when the updater accepts the change, so a refused toggle is
     * not persisted.
     */
    fun setOTARoundTripTesting(enabled: Boolean) {
        if (otaUpdater.setRoundTripTesting(enabled)) {
            otaPrefs.edit().putBoolean(OTA_ROUND_TRIP_TESTING_KEY, enabled).apply()
        }
    }

    /**
     * Example: active transport "BLE" at generation 3 gives "ble:3"; no active transport gives
     * null.
     */
    internal fun otaTransportToken(): String? =
        activeTransport?.lowercase(Locale.ROOT)?.let { "$it:$transportGeneration" }

    /**
     * The address is captured before posting, and the conditions are re-checked on the main thread
     * when the post runs. A reconnect starts only if the session still waits for restart and
     * neither transport is connected nor BLE connecting.
     */
    internal fun reconnectAfterFirmwareUpdate() {
        val address = otaReconnectAddress
        Handler(Looper.getMainLooper()).post {
            if (address != null && otaUpdater.session.state.value.waitingForRestart &&
                !bleManager.isConnected.value &&
                !bleManager.isConnecting.value &&
                !usbMIDIManager.isConnected.value
            ) {
                bleManager.connect(address)
            }
        }
    }

    /**
     * A frame batch is sent only when its token matches the current transport and generation and
     * D15OTARelease accepts the identity state for it. BLE returns the batch result; USB sends
     * frame by frame and reports true; any other case, including an unready transport, returns
     * false.
     */
    internal fun sendOTAFrames(frames: List<ByteArray>, token: String): Boolean {
        if (token == otaTransportToken() && D15OTARelease.connection(identity.state.value, token) != null) {
            when (activeTransport) {
                TRANSPORT_BLE -> return if (bleReady && bleManager.isConnected.value) bleManager.sendFirmwareUpdateBatch(frames) else false
                TRANSPORT_USB -> if (usbReady && usbMIDIManager.isConnected.value) {
                    frames.forEach(usbMIDIManager::sendSysExMessage)
                    return true
                }
            }
        }
        return false
    }

    /**
     * wireCallbacks runs first so the managers' callbacks exist before any collector below can
     * trigger transport selection.
     */
    init {
        wireCallbacks()
        // Follow mode uses the hardware mode only when manual half-trigger is supported, otherwise
        // AUTO.
        viewModelScope.launch {
            hardware.state
                .map { it.mode }
                .distinctUntilChanged()
                .combine(hardware.supportsManualHalfTrigger) { mode, supported ->
                    if (supported) mode else HardwarePlayMode.AUTO
                }
                .collect { songPractice.setFollowPlayMode(it) }
        }
        viewModelScope.launch {
            bleManager.isConnected.combine(usbMIDIManager.isConnected, TransportReadyCombiner())
                .collect(TransportReadyCollector(this@AppViewModel))
        }
        // A USB connection reselects at once; selectTransport prefers USB whenever it is connected
        // and ready.
        viewModelScope.launch {
            usbMIDIManager.isConnected.collect { connected ->
                if (connected) {
                    selectTransport()
                }
            }
        }
        // Applies the hardware style only when a different non-null song is loaded; a style change
        // with the same song emits here but is skipped because song equals previous.
        viewModelScope.launch {
            var previousSong: Song? = null
            songPractice.song.combine(hardware.state.map { it.style }.distinctUntilChanged()) { song, style ->
                song to style
            }.collect { (song, style) ->
                val previous = previousSong
                previousSong = song
                if (song != null && song != previous) songPractice.setStyle(style)
            }
        }
        viewModelScope.launch {
            songPractice.currentCapo.collect(RelativeCapoCollector(this@AppViewModel))
        }
        viewModelScope.launch {
            usbMIDIManager.isConnected.collect(UsbTransportCollector(this@AppViewModel))
        }
        viewModelScope.launch {
            songPractice.song.combine(SoundFontStateFlow(hardware.state), SmartSongPairer())
                .collect(SmartSongCollector(this@AppViewModel))
        }
        viewModelScope.launch {
            OtaBusyFlow(otaUpdater.session.state).distinctUntilChanged().collect(OtaBusyCollector(this@AppViewModel))
        }
        // Runs every 250 ms until viewModelScope is cancelled, so identity and OTA timeouts are
        // checked at that resolution.
        viewModelScope.launch {
            while (true) {
                identity.tick()
                otaUpdater.session.tick()
                delay(250)
            }
        }
        viewModelScope.launch {
            identity.state.collect(IdentityStateCollector(this@AppViewModel))
        }
        // Faster 50 ms loop for the board-level links and key guidance, which are re-evaluated
        // even without state changes.
        viewModelScope.launch {
            while (true) {
                updateKeyGuidance()
                smartSongSpeaker.tick()
                boardSettings.tick()
                tailModes.tick()
                delay(50)
            }
        }
        // On each change of waitingForRestart the peripherals are resynced and the invitation
        // refreshed; entering the waiting state also attempts the BLE reconnect.
        viewModelScope.launch {
            otaUpdater.session.state.map { it.waitingForRestart }.distinctUntilChanged().collect { waitingForRestart ->
                syncPeripheralAuthorization()
                refreshOfficialSongInvitation()
                if (waitingForRestart) reconnectAfterFirmwareUpdate()
            }
        }
        viewModelScope.launch {
            // The transform discards the values, so any emission from the four flows simply
            // triggers a refresh.
            combine(
                songPractice.importedSongs,
                songPractice.bundledSongs,
                songPractice.importProgress,
                otaUpdater.download
            ) { _, _, _, _ -> }
                .collect { refreshOfficialSongInvitation() }
        }
        viewModelScope.launch {
            officialSongs.state.collect { refreshOfficialSongInvitation() }
        }
        viewModelScope.launch {
            officialSongs.eligible.collect { refreshOfficialSongInvitation() }
        }
    }

    /**
     * Refuses, returning false, when in the background, when the session cannot start, or while
     * any download, library or import work runs. It mirrors the gate passed to otaUpdater.
     */
    fun startFirmwareUpdate(): Boolean {
        if (!foreground || !otaUpdater.session.canStart ||
            otaUpdater.download.value.busy ||
            officialSongs.state.value.busy ||
            onlineLibrary.state.value.busy ||
            onlineLibrary.state.value.loading ||
            onlineLibrary.state.value.searchPending ||
            songPractice.importProgress.value.isRunning
        ) return false
        // Captured before playback is stopped and the session starts, so the reconnect can target
        // the same BLE device.
        otaReconnectAddress = bleManager.connectedDeviceAddress.value
        // Stops timeline, hardware playback and accompaniment, turns off key guidance and
        // deactivates the speaker before the session begins sending frames.
        songPractice.stopTimeline(); hardware.stopSongPlayback(); smartSongAccompaniment.stop(); keyGuidance.update(false, songPractice.followGuidance(), SystemClock.elapsedRealtime()); smartSongSpeaker.setActive(false)
        val started = otaUpdater.session.start()
        // Called after start so that, once the session reports busy, hardware authorization and
        // the peripheral links are withdrawn.
        syncPeripheralAuthorization()
        return started
    }

    /**
     * The stream is read inside the updater's load block with the MAX_FIRMWARE_BYTES cap, and a
     * null stream raises an error there instead of here.
     */
    fun loadFirmwareFile(uri: Uri) {
        otaUpdater.load {
            getApplication<Application>().contentResolver.openInputStream(uri)
                ?.use { D15OTADownload.readLimited(it, MAX_FIRMWARE_BYTES) }
                ?: error("无法读取升级文件")
        }
    }

    /**
     * Peripherals are available only when identity allows them and no update runs. Board settings
     * and the speaker additionally require firmware hardware 4, while tail modes receive the
     * hardware value or null.
     */
    internal fun syncPeripheralAuthorization() {
        val state = identity.state.value; val available = state.allowed && !otaBusy
        hardware.setConnectionAuthorized(available)
        tailModes.connection(if (!available) null else state.firmware?.hardware)
        boardSettings.connection(available && state.firmware?.hardware == 4)
        smartSongSpeaker.connection(available && state.firmware?.hardware == 4)
        keyGuidance.connection(state.transport, state.firmware?.hardware, available)
    }
    /**
     * Example: 126 gives 127, and 127 gives 128 masked with 0x7F, which is 0; the first call after
     * creation returns 1.
     */
    internal fun nextBoardSequence(): Int {
        boardSequence = (boardSequence + 1) and 0x7F
        return boardSequence
    }
    /**
     * foreground is assigned before refreshOfficialSongInvitation and updateKeyGuidance because
     * both read it. Going to the background also cancels any firmware download and pending follow.
     */
    fun setForeground(active: Boolean) {
        appUpdates.setForeground(active)
        hardware.setAppForeground(active)
        if (!active) connectionFeedback.stop() else connectionFeedback.resumeForeground()
        foreground = active
        if (active) usbMIDIManager.refreshDevices()
        if (!active) otaUpdater.cancelDownload()
        refreshOfficialSongInvitation()
        smartSongSpeaker.setForeground(active)
        if (!active) songPractice.cancelPendingFollow()
        updateKeyGuidance()
    }

    /**
     * songPlayerActive is set before the refresh and guidance update, which read it; activation
     * also cancels any official song download.
     */
    fun setSongPlayerActive(active: Boolean) {
        if (active) appUpdates.performanceStarted()
        if (active) {
            officialSongs.cancel("")
        }
        songPlayerActive = active
        refreshOfficialSongInvitation()
        hardware.setSmartSongSessionActive(active)
        smartSongSpeaker.setActive(active)
        if (!active) songPractice.cancelPendingFollow()
        updateKeyGuidance()
    }

    /**
     * Guidance is active only in the foreground with the song player open, identity allowed and no
     * update running.
     */
    private fun updateKeyGuidance() {
        keyGuidance.update(
            foreground && songPlayerActive && identity.state.value.allowed && !otaBusy,
            songPractice.followGuidance(),
            SystemClock.elapsedRealtime()
        )
    }

    /**
     * The OTA session gets the first chance at each message, with an empty token when no transport
     * is active. If it consumes the message nothing else sees it, and during an update nothing
     * else is delivered.
     */
    private fun receiveAuthorizedSysEx(message: ByteArray) {
        if (otaUpdater.session.receive(message, otaTransportToken() ?: "")) return
        if (otaBusy) return
        tailModes.receive(message)
        boardSettings.receive(message)
        smartSongSpeaker.receive(message)
        keyGuidance.receive(message)
        hardware.handleSysExMessage(message)
    }
    /**
     * Suspends USB, tells BLE that USB is no longer active, reselects, which clears the USB
     * transport, then reconnects or scans. Ignored during an update.
     */
    fun useBluetoothTransport() { if (otaBusy) return; usbMIDIManager.useBluetoothTemporarily(); bleManager.setUSBTransportActive(false); selectTransport(); bleManager.connectPreviousDeviceOrScan() }
    fun useUSBTransport() { if (otaBusy) return; usbMIDIManager.resumeUSB(); selectTransport() }

    /**
     * USB wins when ready and connected. BLE is chosen only while USB is not connected at all, so
     * a connected but unready USB blocks BLE and yields null. A change bumps the generation and
     * reconnects identity.
     */
    internal fun selectTransport() {
        val next = when {
            usbReady && usbMIDIManager.isConnected.value -> TRANSPORT_USB
            bleReady && bleManager.isConnected.value && !usbMIDIManager.isConnected.value -> TRANSPORT_BLE
            else -> null
        }
        if (next != activeTransport) {
            activeTransport = next
            transportGeneration += 1
            identity.connect(next)
        }
        // Example: USB connected but not yet ready gives next null, so identity is told to wait
        // for USB. If nothing is connected, identity is disconnected even if already null.
        if (next == null && identity.state.value.transport == null) {
            if (usbMIDIManager.isConnected.value) {
                identity.waitingForTransport(TRANSPORT_USB)
            } else if (bleManager.isConnected.value) {
                identity.waitingForTransport(TRANSPORT_BLE)
            }
        } else if (next == null && !usbMIDIManager.isConnected.value && !bleManager.isConnected.value) {
            identity.connect(null)
        }
    }

    internal fun sendIdentityFrame(message: ByteArray) {
        // While an update runs, only frames of type 2 or with command 72/74 are sent.
        if (otaBusy && message.getOrNull(4) != 2.toByte() && message.getOrNull(5)?.toInt() !in setOf(72, 74)) return
        // With no active transport the frame is dropped.
        when (activeTransport) { TRANSPORT_USB -> usbMIDIManager.sendSysExMessage(message); TRANSPORT_BLE -> bleManager.sendIdentityHandshakeMessage(message) }
    }
    /**
     * Commands are dropped during an update or when no transport is active.
     */
    internal fun sendActiveCommand(command: D15HardwareCommand) {
        if (otaBusy) return
        when (activeTransport) {
            TRANSPORT_USB -> usbMIDIManager.send(command)
            TRANSPORT_BLE -> bleManager.send(command)
        }
    }

    private fun wireCallbacks() {
        // Same rule as the follow mode collector in init, applied synchronously before each
        // hardware-triggered follow so the mode is current even if that collector has not run yet.
        fun syncFollowMode() {
            songPractice.setFollowPlayMode(
                if (hardware.supportsManualHalfTrigger.value) hardware.state.value.mode
                else HardwarePlayMode.AUTO
            )
        }
        songPractice.onGuitarPitchCorrectionsChange = { corrections ->
            smartSongAccompaniment.setGuitarPitchCorrection(corrections.source)
            hardware.setSmartSongGuitarPitchCorrection(corrections.custom)
        }
        // A Note On status with nonzero velocity marks a performance; for example status 0x93
        // masked with 0xf0 gives 0x90. The message reaches the hardware only if BLE is active,
        // identity allows it and no update runs.
        bleManager.onMIDIMessage = { status, data1, velocity -> if ((status and 0xf0) == 0x90 && velocity > 0) appUpdates.performanceStarted(); if (activeTransport == TRANSPORT_BLE && identity.state.value.allowed && !otaBusy) hardware.handleMIDI(status, data1, velocity) }
        // Same handling as the BLE callback, for the USB transport.
        usbMIDIManager.onMIDIMessage = { status, data1, velocity -> if ((status and 0xf0) == 0x90 && velocity > 0) appUpdates.performanceStarted(); if (activeTransport == TRANSPORT_USB && identity.state.value.allowed && !otaBusy) hardware.handleMIDI(status, data1, velocity) }
        // SysEx from an inactive transport is dropped. Identity handles it first, and only
        // unconsumed messages on an allowed session reach receiveAuthorizedSysEx.
        bleManager.onSysExMessage = { if (activeTransport == TRANSPORT_BLE && !identity.receive(it, TRANSPORT_BLE) && identity.state.value.allowed) receiveAuthorizedSysEx(it) }
        usbMIDIManager.onSysExMessage = { if (activeTransport == TRANSPORT_USB && !identity.receive(it, TRANSPORT_USB) && identity.state.value.allowed) receiveAuthorizedSysEx(it) }
        // A BLE failure is reported to identity only when USB is not connected, since USB can
        // still carry the session.
        bleManager.onMIDIUnavailable = { if (!usbMIDIManager.isConnected.value) identity.transportUnavailable(it) }
        bleManager.onMIDIReady = { bleReady = true; selectTransport() }
        usbMIDIManager.onMIDIReady = { usbReady = true; selectTransport() }
        // Closing the active transport clears it and disconnects identity without calling
        // selectTransport.
        bleManager.onMIDIClosed = { bleReady = false; if (activeTransport == TRANSPORT_BLE) { activeTransport = null; identity.connect(null) } }
        usbMIDIManager.onMIDIClosed = { usbReady = false; if (activeTransport == TRANSPORT_USB) { activeTransport = null; identity.connect(null) } }
        hardware.onManualHalfTriggered = {
            appUpdates.performanceStarted()
            syncFollowMode()
            songPractice.followHardwareHalf(it)
        }
        // Manual follow passes the chord index, style and beat through to hardware using the
        // current BPM.
        songPractice.onManualFollowPlayback = { chord, song, duration, index, style, beat -> hardware.playSongChord(chord.stringNotes, duration, song.beatUnit, songPractice.currentBPM.value, index, style, beat) }
        hardware.onChordDetected = {
            appUpdates.performanceStarted()
            syncFollowMode()
            songPractice.followHardwareChord(it)
        }
        hardware.onChordReleased = { songPractice.releaseHardwareChord(it) }
        hardware.onPlayStyleReceived = { style ->
            if (songPractice.song.value != null) songPractice.setStyle(style)
        }
        songPractice.onPlaybackChord = { chord, song ->
            hardware.playSongChord(
                chord.stringNotes,
                chord.resolvedDuration,
                song.beatUnit,
                songPractice.currentBPM.value,
                expressionStartBeat = chord.beat
            )
        }
        songPractice.onFollowPlaybackChord = { chord, song, restartsPattern, authorizedDuration, expressionStart ->
            hardware.playSmartSongChord(
                chord.stringNotes,
                songPractice.currentBPM.value,
                restartsPattern,
                expressionStart,
                song.beatUnit,
                authorizedDuration,
                songPractice.autoCompleteCurrentSectionOnTap
            )
        }
        songPractice.onWrongFollowChord = { note ->
            hardware.playSmartSongWrongKey(
                note,
                songPractice.currentBPM.value
            )
        }
        songPractice.onFollowChordReleased = { hardware.releaseSmartSongChord() }
        // Stopping playback stops both the hardware and the accompaniment.
        songPractice.onPlaybackStop = { hardware.stopSongPlayback(); smartSongAccompaniment.stop() }
        songPractice.onAutomaticTransportStart = { bpm, beat ->
            if (smartSongAccompaniment.isAvailable) {
                smartSongAccompaniment.start(bpm, beat)
            }
        }
        songPractice.onFollowTransportStart = { beat, authorizedUntil, bpm ->
            if (smartSongAccompaniment.isAvailable) smartSongAccompaniment.startOrContinueFollowing(bpm, beat, authorizedUntil)
            updateKeyGuidance()
        }
        songPractice.onFollowTransportHold = { beat ->
            hardware.holdSmartSongAtBoundary()
            smartSongAccompaniment.holdAtFollowBoundary(beat)
        }
        songPractice.onFollowTransportStop = smartSongAccompaniment::stop
        songPractice.onTransportBPMChange = smartSongAccompaniment::setBpm
        // The beat provider returns null whenever accompaniment is unavailable, leaving the
        // timeline to use its own beat.
        songPractice.setPlaybackBeatProvider {
            smartSongAccompaniment.currentTimelineBeat().takeIf {
                smartSongAccompaniment.isAvailable
            }
        }
        smartSongAccompaniment.onAutomaticGuitarChord = { chord, song ->
            hardware.playSongChord(
                chord.stringNotes,
                chord.resolvedDuration,
                song.beatUnit,
                songPractice.currentBPM.value,
                expressionStartBeat = chord.beat
            )
        }
        // Passes whether accompaniment owns automatic playback and whether its transport is
        // stopped.
        smartSongAccompaniment.onTransportOwnershipChange = {
            songPractice.refreshExternalTransport(
                smartSongAccompaniment.ownsAutomaticPlaybackTransport,
                !smartSongAccompaniment.isTransportRunning
            )
        }
        smartSongAccompaniment.onGuitarMixChange = hardware::setSmartSongGuitarTrack
        smartSongAccompaniment.onGuitarExpressionChange = hardware::setSmartSongGuitarExpression
        // Pushes the current expression once so hardware has a value before any
        // onGuitarExpressionChange call.
        hardware.setSmartSongGuitarExpression(
            smartSongAccompaniment.guitarExpression.value
        )
        // Hardware commands and SysEx leave only while identity allows, and then follow the same
        // OTA and transport gates as other frames.
        hardware.sendCommandHandler = { command ->
            if (identity.state.value.allowed) sendActiveCommand(command)
        }
        hardware.sendSysExHandler = { if (identity.state.value.allowed) sendIdentityFrame(it) }
        // Seeds the hardware connection flag from the managers' current state.
        hardware.updateTransportConnection(bleManager.isConnected.value || usbMIDIManager.isConnected.value)
    }
    fun refreshConnectionState() { hardware.updateTransportConnection(bleManager.isConnected.value || usbMIDIManager.isConnected.value) }
    /**
     * Cancels downloads and ends the song session while the managers are still alive, then
     * releases the transports, the hardware and the accompaniment engine after super.onCleared().
     */
    override fun onCleared() { officialSongs.cancel(""); connectionFeedback.close(); setSongPlayerActive(false); songPractice.pauseTimeline(); super.onCleared(); bleManager.cleanup(); usbMIDIManager.cleanup(); hardware.cleanup(); smartSongAccompaniment.shutdown() }
}
