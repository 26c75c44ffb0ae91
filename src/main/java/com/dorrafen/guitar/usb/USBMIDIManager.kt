/*
 * Finds USB MIDI devices whose name, manufacturer or product text matches a keyword list and opens
 * one of them at a time. It publishes connection and traffic state as StateFlows. Device callbacks
 * and refreshDevices feed checkDevice, which opens a device asynchronously under a 3.5 s timeout
 * and, on failure, may schedule a retry after 700 ms. A generation counter changes on every open
 * attempt and every close, so late callbacks and queued messages from an old session can detect
 * that they are stale and drop out. Incoming bytes are parsed on the main-looper handler and
 * passed to the callbacks, while outgoing CC and SysEx bytes go to the opened input port.
 */
package com.dorrafen.guitar.usb

import android.content.Context
import android.media.midi.MidiDevice
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiDeviceStatus
import android.media.midi.MidiInputPort
import android.media.midi.MidiManager
import android.media.midi.MidiOutputPort
import android.media.midi.MidiReceiver
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.ViewModel
import com.dorrafen.guitar.R
import com.dorrafen.guitar.audio.D15PerformanceTrace
import com.dorrafen.guitar.midi.D15HardwareCommand
import com.dorrafen.guitar.midi.D15IncomingMIDIEvent
import com.dorrafen.guitar.midi.D15IncomingMIDIParser
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Android USB Host MIDI 管理器。
 */
class USBMIDIManager(
    private val context: Context
) : ViewModel() {

    companion object {
        private const val TAG = "USBMIDIManager"

        /**
         * Lowercase substrings; a device qualifies when its joined property text contains any one
         * of them.
         */
        private val matchKeywords = listOf(
            "d15",
            "guitar",
            "esp32",
            "tinyusb",
            "arduino",
            "usb midi"
        )

        /**
         * Checked before matchKeywords, so a name such as "d15 bluetooth" is rejected even though
         * "d15" matches.
         */
        private val excludeKeywords = listOf(
            "session",
            "network",
            "bluetooth"
        )
    }

    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    private val _connectionStatusText = MutableStateFlow(context.getString(R.string.usb_disconnected))
    val connectionStatusText: StateFlow<String> = _connectionStatusText.asStateFlow()

    private val _lastReceivedText = MutableStateFlow("USB 未收到数据")
    val lastReceivedText: StateFlow<String> = _lastReceivedText.asStateFlow()

    private val _lastSentText = MutableStateFlow("USB 未发送数据")
    val lastSentText: StateFlow<String> = _lastSentText.asStateFlow()

    private val _hasAvailableDevice = MutableStateFlow(false)
    val hasAvailableDevice: StateFlow<Boolean> = _hasAvailableDevice.asStateFlow()

    private val _temporarilyUsingBluetooth = MutableStateFlow(false)
    val temporarilyUsingBluetooth: StateFlow<Boolean> = _temporarilyUsingBluetooth.asStateFlow()

    /**
     * Null when the system has no MIDI service; init then only sets the status text and never
     * registers for device events.
     */
    private val midiManager: MidiManager? =
        context.getSystemService(Context.MIDI_SERVICE) as? MidiManager

    /**
     * routeChoice records the ids seen on each refresh and whether Bluetooth is preferred;
     * openAttempts decides per id whether an open may begin or be retried.
     */
    private val routeChoice = D15USBRouteChoice()
    private val openAttempts = D15USBOpenAttempts()

    private var midiDevice: MidiDevice? = null
    private var inputPort: MidiInputPort? = null
    private var outputPort: MidiOutputPort? = null
    private var activeReceiver: MidiReceiver? = null
    private var registryCallback: MidiManager.DeviceCallback? = null
    private var deviceOpenedListener: MidiManager.OnDeviceOpenedListener? = null
    /**
     * Set only by cleanup and never cleared, so after it every refresh, open and failure handler
     * returns early.
     */
    private var closed = false
    /**
     * Non-null while an open is in flight; checkDevice refuses to start a second open until it is
     * cleared by success or closeConnection.
     */
    private var openingDeviceId: Int? = null
    // 每次打开/关闭递增，用于丢弃过期的回调
    private var generation = 0
    /**
     * Id of the device that the pending retryTask belongs to, so its removal can cancel the retry.
     */
    private var retryDeviceId: Int? = null
    private var retryTask: Runnable? = null
    private var openTimeout: Runnable? = null

    private val handler = Handler(Looper.getMainLooper())
    private val midiParser = D15IncomingMIDIParser(D15IncomingMIDIParser.Transport.PLAIN_MIDI)
    /**
     * Ids whose ports both opened; isConnected is derived from whether this set is empty.
     */
    private val connectedDeviceIds = mutableSetOf<Int>()

    /**
     * Invoked on the main looper with status, data1 and data2 of each parsed channel message.
     */
    var onMIDIMessage: ((Int, Int, Int) -> Unit)? = null
    var onSysExMessage: ((ByteArray) -> Unit)? = null
    var onMIDIClosed: (() -> Unit)? = null
    var onMIDIReady: (() -> Unit)? = null

    init {
        if (midiManager != null) {
            registerDeviceCallback()
            checkExistingDevices()
        } else {
            _connectionStatusText.value = context.getString(R.string.usb_service_unavailable)
        }
    }

    private fun registerDeviceCallback() {
        val callback = object : MidiManager.DeviceCallback() {
            override fun onDeviceAdded(device: MidiDeviceInfo) {
                Log.d(TAG, "MIDI device added: ${device.properties}")
                refreshDevices()
            }

            override fun onDeviceRemoved(device: MidiDeviceInfo) {
                Log.d(TAG, "MIDI device removed: ${device.id}")
                // Removing the connected or opening device tears the session down; a pending retry
                // for that device is cancelled so it cannot reopen it.
                if (device.id in connectedDeviceIds || openingDeviceId == device.id) closeConnection()
                if (retryDeviceId == device.id) cancelOpenTasks()
                refreshDevices()
            }

            override fun onDeviceStatusChanged(status: MidiDeviceStatus) {
                refreshDevices()
            }
        }
        registryCallback = callback
        midiManager?.registerDeviceCallback(callback, handler)
    }

    private fun checkExistingDevices() { refreshDevices() }

    /**
     * Runs on every device add, remove or status change. retain drops attempt records for ids that
     * are gone. Because checkDevice sets openingDeviceId before returning, only the first eligible
     * match starts an open on each pass.
     */
    fun refreshDevices() {
        if (closed) return
        val matches = midiManager?.devices.orEmpty().filter(::isD15Device)
        val ids = matches.map { it.id }.toSet()
        routeChoice.observe(ids)
        openAttempts.retain(ids)
        _hasAvailableDevice.value = ids.isNotEmpty()
        _temporarilyUsingBluetooth.value = routeChoice.prefersBluetooth
        if (routeChoice.prefersBluetooth) return
        matches.forEach(::checkDevice)
    }

    /**
     * closeConnection bumps generation, so an open in flight and any messages already posted are
     * discarded.
     */
    fun useBluetoothTemporarily() {
        routeChoice.useBluetooth()
        _temporarilyUsingBluetooth.value = true
        closeConnection()
        _connectionStatusText.value = context.getString(R.string.usb_paused)
    }

    /**
     * Resetting the attempt records lets devices that used up their retries be tried again.
     */
    fun resumeUSB() {
        routeChoice.useUSB()
        _temporarilyUsingBluetooth.value = false
        openAttempts.reset()
        refreshDevices()
    }

    private fun cancelOpenTasks() {
        retryTask?.let(handler::removeCallbacks)
        openTimeout?.let(handler::removeCallbacks)
        retryTask = null; retryDeviceId = null; openTimeout = null
    }

    /**
     * Ignored when session is stale, e.g. a timeout for session 5 that fires after a close has
     * moved generation to 6.
     */
    private fun failedOpen(info: MidiDeviceInfo, session: Int, reason: String) {
        if (session != generation || closed) return
        Log.w(TAG, "USB open failed id=${info.id}: $reason")
        closeConnection()
        // Overwritten by the retrying text below when a retry is scheduled.
        _connectionStatusText.value = context.getString(R.string.usb_open_failed)
        if (!routeChoice.prefersBluetooth && info.id in routeChoice.devices && openAttempts.canRetry(info.id)) {
            _connectionStatusText.value = context.getString(R.string.usb_retrying)
            retryDeviceId = info.id
            // The runnable clears its own fields first, so the retryTask guard in checkDevice lets
            // the refresh proceed.
            retryTask = Runnable { retryTask = null; retryDeviceId = null; refreshDevices() }.also {
                handler.postDelayed(it, 700)
            }
        }
    }

    /**
     * Any guard failing returns quietly; openAttempts.begin is evaluated last, so an attempt is
     * recorded only when every other condition allows opening.
     */
    private fun checkDevice(info: MidiDeviceInfo) {
        if (closed || routeChoice.prefersBluetooth || !isD15Device(info) || midiDevice != null ||
            openingDeviceId != null || retryTask != null || !openAttempts.begin(info.id)) return

        openingDeviceId = info.id
        // Example: generation 4 gives session 5; if closeConnection later makes it 6, this
        // listener and its receiver treat themselves as stale.
        val session = generation + 1
        generation = session
        _connectionStatusText.value = context.getString(R.string.usb_connecting)
        openTimeout = Runnable { failedOpen(info, session, "open timed out") }.also {
            handler.postDelayed(it, 3_500)
        }

        deviceOpenedListener = MidiManager.OnDeviceOpenedListener { device ->
            if (closed || session != generation || openingDeviceId != info.id || routeChoice.prefersBluetooth) {
                device?.close()
                return@OnDeviceOpenedListener
            }
            openTimeout?.let(handler::removeCallbacks)
            openTimeout = null
            if (device == null) {
                failedOpen(info, session, "openDevice returned null")
                return@OnDeviceOpenedListener
            }
            midiDevice = device
            Log.d(TAG, "USB MIDI device opened id=${info.id} inputs=${info.inputPortCount} outputs=${info.outputPortCount}")
            runCatching {
                // An output port carries data from the device to this app; the first index that
                // opens is kept, and likewise for the input port below.
                for (i in 0 until info.outputPortCount) { outputPort = device.openOutputPort(i); if (outputPort != null) break }
                for (i in 0 until info.inputPortCount) { inputPort = device.openInputPort(i); if (inputPort != null) break }
                if (inputPort == null || outputPort == null) throw IllegalStateException("bidirectional ports unavailable")
                activeReceiver = object : MidiReceiver() {
                    override fun onSend(msg: ByteArray, offset: Int, count: Int, timestamp: Long) {
                        val receipt = D15PerformanceTrace.received("USB")
                        // The posted lambda keeps its own copy of the bytes; handling is moved to
                        // the main-looper handler, where the session check runs again.
                        val buffer = msg.copyOfRange(offset, offset + count)
                        D15PerformanceTrace.queued(receipt)
                        handler.post {
                            if (session != generation || closed || routeChoice.prefersBluetooth) return@post
                            D15PerformanceTrace.dispatch(receipt) {
                                _lastReceivedText.value = "MIDI ${buffer.size} bytes"
                                parseMIDIMessages(buffer)
                            }
                        }
                    }
                }
                outputPort!!.connect(activeReceiver)
            }.onFailure { failedOpen(info, session, it.message ?: "ports unavailable"); return@OnDeviceOpenedListener }
            openingDeviceId = null
            connectedDeviceIds += info.id
            updateConnectionStatus()
            onMIDIReady?.invoke()
        }

        runCatching { midiManager?.openDevice(info, deviceOpenedListener, handler) }
            .onFailure { failedOpen(info, session, it.message ?: "openDevice failed") }
    }

    /**
     * Example: product "ESP32 MIDI" becomes "esp32 midi" and matches "esp32"; "Network Session 1"
     * is rejected by "session".
     */
    private fun isD15Device(info: MidiDeviceInfo): Boolean {
        if (info.type != MidiDeviceInfo.TYPE_USB) return false
        val properties = info.properties ?: return false
        val text = listOf(
            properties.getString(MidiDeviceInfo.PROPERTY_NAME),
            properties.getString(MidiDeviceInfo.PROPERTY_MANUFACTURER),
            properties.getString(MidiDeviceInfo.PROPERTY_PRODUCT)
        ).filterNotNull().joinToString(" ").lowercase()
        if (text.isBlank()) return false
        if (excludeKeywords.any(text::contains)) return false
        return matchKeywords.any(text::contains)
    }

    fun send(command: D15HardwareCommand) {
        Log.d(TAG, "send command: $command, inputPort=${inputPort != null}")
        // Each command may expand to several (controller, value) pairs, sent in order as separate
        // CC messages.
        command.toMIDIControlChanges().forEach { sendMIDIControlChange(it.first, it.second) }
    }

    /**
     * Status 0xBF is a MIDI control change on channel 16; with no open input port the message is
     * dropped and only logged.
     */
    fun sendMIDIControlChange(controller: Int, value: Int) {
        val port = inputPort
        if (port == null) {
            Log.e(TAG, "sendMIDIControlChange: inputPort is null! CC $controller=$value NOT sent")
            return
        }
        val msg = byteArrayOf(0xBF.toByte(), controller.toByte(), value.toByte())
        try {
            port.send(msg, 0, 3)
            _lastSentText.value = "%02X %02X %02X".format(0xBF, controller, value)
            Log.d(TAG, "sendMIDIControlChange: CC $controller=$value sent OK")
        } catch (e: Exception) {
            Log.e(TAG, "sendMIDIControlChange failed: CC $controller=$value", e)
        }
    }

    fun sendSysExMessage(message: ByteArray) {
        val port = inputPort ?: return
        // Only whole SysEx frames are sent: at least two bytes, starting with 0xF0 and ending with
        // 0xF7; anything else returns silently.
        if (message.size < 2 || (message.first().toInt() and 0xFF != 0xF0) || (message.last().toInt() and 0xFF != 0xF7)) return
        try {
            port.send(message, 0, message.size)
            _lastSentText.value = "SysEx ${message.size} bytes"
            Log.d(TAG, "sendSysExMessage: ${message.joinToString(" ") { "%02X".format(it) }}")
        } catch (e: Exception) {
            Log.e(TAG, "sendSysExMessage failed", e)
        }
    }

    /**
     * Channel events go to onMIDIMessage and SysEx events to onSysExMessage; closeConnection
     * resets the parser between sessions.
     */
    private fun parseMIDIMessages(bytes: ByteArray) {
        midiParser.parse(bytes).forEach { event ->
            when (event) {
                is D15IncomingMIDIEvent.Channel -> emitMIDI(event.status, event.data1, event.data2)
                is D15IncomingMIDIEvent.SysEx -> onSysExMessage?.invoke(event.bytes)
            }
        }
    }

    private fun emitMIDI(status: Int, data1: Int, data2: Int) {
        onMIDIMessage?.invoke(status, data1, data2)
    }

    private fun updateConnectionStatus() {
        val connected = connectedDeviceIds.isNotEmpty()
        _isConnected.value = connected
        _connectionStatusText.value = if (connected) context.getString(R.string.usb_connected) else context.getString(R.string.usb_disconnected)
    }

    /**
     * generation is bumped first so queued work sees a stale session. The receiver is disconnected
     * before the ports are closed. Each close is wrapped on its own so one failure does not skip
     * the rest. onMIDIClosed fires even when nothing was open.
     */
    private fun closeConnection() {
        generation++
        cancelOpenTasks()
        openingDeviceId = null
        runCatching { outputPort?.takeIf { activeReceiver != null }?.disconnect(activeReceiver) }
        runCatching { outputPort?.close() }
        runCatching { inputPort?.close() }
        runCatching { midiDevice?.close() }
        outputPort = null; inputPort = null; midiDevice = null; activeReceiver = null
        connectedDeviceIds.clear()
        midiParser.reset()
        updateConnectionStatus()
        onMIDIClosed?.invoke()
    }

    /**
     * Unregisters the device callback before closing, so no later device event can start a new
     * open.
     */
    fun cleanup() {
        closed = true
        registryCallback?.let { midiManager?.unregisterDeviceCallback(it) }
        registryCallback = null
        closeConnection()
    }

    /**
     * Ties teardown to the ViewModel lifecycle, so cleanup runs when the owner is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        cleanup()
    }
}
