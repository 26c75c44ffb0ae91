/*
 * Manages one Bluetooth LE MIDI link from scan to ready session and exposes its progress as
 * StateFlows for the UI. A scan fills the device list; connect, or an automatic reconnect that
 * matches the remembered address during a scan, opens a GATT connection. The connection then
 * requests an MTU, discovers the MIDI service, enables notifications, and reports ready once the
 * notification descriptor is confirmed. Incoming notifications are parsed on the main looper into
 * channel and SysEx callbacks. Outgoing packets go through one FIFO queue that allows a single
 * write in flight. Generation counters on scans, attempts and writes, plus identity checks against
 * bluetoothGatt, make late callbacks and timers from an earlier session do nothing.
 */
package com.dorrafen.guitar.ble

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.lifecycle.ViewModel

import com.dorrafen.guitar.R
import com.dorrafen.guitar.audio.D15PerformanceTrace
import com.dorrafen.guitar.midi.D15HardwareCommand
import com.dorrafen.guitar.midi.D15IncomingMIDIEvent
import com.dorrafen.guitar.midi.D15IncomingMIDIParser

import java.util.UUID

import kotlin.collections.ArrayDeque
import kotlin.comparisons.compareByDescending
import kotlin.comparisons.thenByDescending

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The missing-permission lint check is suppressed for the whole class; the public entry points
 * check permission at runtime with hasBLEPermission instead. All state is changed on the main
 * looper, either directly or by posting GATT callbacks to handler.
 */
@SuppressLint("MissingPermission")
class BLEGuitarManager(private val context: Context) : ViewModel() {

    companion object {
        private const val TAG = "BLEGuitarManager"
        private const val PREFS_NAME = "D15GuitarPrefs"
        private const val KEY_AUTO_RECONNECT = "D15.AutoReconnectBLE"
        private const val KEY_LAST_DEVICE_ADDR = "D15.LastBLEDeviceAddr"

        /**
         * The service and characteristic the connection must expose for a device to be treated as
         * MIDI; onServicesDiscovered looks both up by these exact UUIDs.
         */
        private val MIDI_SERVICE_UUID: UUID = UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700")
        private val MIDI_CHARACTERISTIC_UUID: UUID = UUID.fromString("7772E5DB-3868-4112-A1A9-F2669D106BF3")
        /**
         * The client characteristic configuration descriptor; writing the enable-notification
         * value to it turns on notifications, and its write callback is what marks the session
         * ready.
         */
        private val CCC_DESCRIPTOR_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")
    }

    private var bluetoothManager: BluetoothManager? =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    private var bluetoothAdapter: BluetoothAdapter? = bluetoothManager?.adapter
    private var bluetoothGatt: BluetoothGatt? = null
    private var activeScanCallback: ScanCallback? = null
    /**
     * Increased by every new scan and every stopScanOnly; scan callbacks and scan timers carry the
     * value they were created with and do nothing once it no longer matches.
     */
    private var scanGeneration = 0L
    /**
     * Cleared by stopScanOnly, so results the scanner still delivers after a stop are ignored.
     */
    private var isScanRequested = false
    /**
     * Set only when the MIDI characteristic allows some kind of write; send, the write queue and
     * the ready signal all need it to be non-null.
     */
    private var writableCharacteristic: BluetoothGattCharacteristic? = null

    private val _devices = MutableStateFlow<List<BLEDevice>>(emptyList())
    val devices: StateFlow<List<BLEDevice>> = _devices.asStateFlow()

    private val _isScanning = MutableStateFlow(false)
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()

    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    private val _isConnecting = MutableStateFlow(false)
    val isConnecting: StateFlow<Boolean> = _isConnecting.asStateFlow()

    private val _connectedDeviceName = MutableStateFlow<String?>(null)
    val connectedDeviceName: StateFlow<String?> = _connectedDeviceName.asStateFlow()

    private val _connectedDeviceAddress = MutableStateFlow<String?>(null)
    val connectedDeviceAddress: StateFlow<String?> = _connectedDeviceAddress.asStateFlow()

    private val _bluetoothStateText = MutableStateFlow(context.getString(R.string.bluetooth_not_ready))
    val bluetoothStateText: StateFlow<String> = _bluetoothStateText.asStateFlow()

    /**
     * Property initializers and init blocks run in textual order, so this block has to stay below
     * the _bluetoothStateText declaration it writes. A missing adapter reports unsupported;
     * otherwise the enabled state at construction picks the text, and it is not updated later when
     * the adapter is switched on or off.
     */
    init {
        val adapter = bluetoothAdapter
        _bluetoothStateText.value = context.getString(
            when {
                adapter == null -> R.string.bluetooth_unsupported
                adapter.isEnabled -> R.string.bluetooth_enabled
                else -> R.string.bluetooth_disabled
            }
        )
    }

    private val _connectionStatusText = MutableStateFlow(context.getString(R.string.bluetooth_not_connected))
    val connectionStatusText: StateFlow<String> = _connectionStatusText.asStateFlow()

    private val _lastReceivedText = MutableStateFlow("未收到数据")
    val lastReceivedText: StateFlow<String> = _lastReceivedText.asStateFlow()

    private val _lastSentText = MutableStateFlow("未发送数据")
    val lastSentText: StateFlow<String> = _lastSentText.asStateFlow()

    /**
     * Read from preferences once at construction; the stored default is true, so auto-reconnect is
     * on until setAutoReconnect(false) is called.
     */
    private val _isAutoReconnectEnabled = MutableStateFlow(getAutoReconnectPref())
    val isAutoReconnectEnabled: StateFlow<Boolean> = _isAutoReconnectEnabled.asStateFlow()

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Evaluated once, so changing the log level while running does not turn packet logging on or
     * off.
     */
    private val logReceivedPackets = Log.isLoggable(TAG, Log.DEBUG)
    /**
     * Devices seen in the current scan, keyed by address; connectInternal prefers these objects
     * and only falls back to getRemoteDevice for addresses that were not seen. Cleared when a
     * fresh scan starts.
     */
    private var discoveredDevices: MutableMap<String, BluetoothDevice> = mutableMapOf()

    private var isAutoConnecting = false
    // Set while USB MIDI transport is active; blocks scanning and connecting over BLE.
    private var isSuspendedForUSB = false
    // Write queue for serial BLE writes
    private val writeQueue = ArrayDeque<ByteArray>()
    private var isWriting = false
    /**
     * Increased for every write issued and on every session reset; a write timeout acts only if
     * the sequence it captured is still the latest.
     */
    private var writeSequence = 0L
    /**
     * Guards onMIDIReady so it fires once per session; sendFirmwareUpdateBatch also refuses to
     * queue until it is set.
     */
    private var midiReadyNotified = false
    private val midiParser = D15IncomingMIDIParser(D15IncomingMIDIParser.Transport.BLE_MIDI)
    /**
     * Starts at 23 bytes, the smallest ATT MTU BLE allows, and is reset to 23 on each session
     * clear; it holds the negotiated value only after a successful onMtuChanged.
     */
    private var negotiatedMTU = 23
    // True while an automatic reconnect scan is looking for the remembered device.
    private val _isReconnectingPrevious = MutableStateFlow(false)
    val isReconnectingPreviousDevice: StateFlow<Boolean> = _isReconnectingPrevious.asStateFlow()
    /**
     * Receives status, data1 and data2 of each parsed channel message, called on the main looper.
     */
    var onMIDIMessage: ((Int, Int, Int) -> Unit)? = null
    var onSysExMessage: ((ByteArray) -> Unit)? = null
    var onMIDIReady: (() -> Unit)? = null
    var onMIDIUnavailable: ((String) -> Unit)? = null
    /**
     * Invoked by every clearMIDISession, so it also fires on disconnect or reconnect when no
     * session was open.
     */
    var onMIDIClosed: (() -> Unit)? = null

    /**
     * Keeps the internal flag and the public reconnecting flow in step; every change to
     * auto-connect intent goes through here.
     */
    private fun setAutoConnecting(value: Boolean) {
        isAutoConnecting = value
        _isReconnectingPrevious.value = value
    }

    private fun getLastConnectedAddress(): String? =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_LAST_DEVICE_ADDR, null)

    private fun setLastConnectedAddress(value: String?) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_LAST_DEVICE_ADDR, value).apply()
    }

    /**
     * Returns the stored address, or a fixed placeholder text when no device has been remembered
     * yet.
     */
    fun getLastConnectedDeviceText(): String = getLastConnectedAddress() ?: "未记录"

    fun startScan() {
        // Starting a manual scan during a connection attempt first tears the attempt down, so its
        // timeout and any GATT link cannot outlive the new scan.
        if (attempt.active) disconnect()
        startScanInternal(isAutoReconnect = false)
    }

    fun stopScan() {
        // Stopping an automatic reconnect's scan ends the whole attempt, so the
        // attempt, its timeout and the reconnecting state don't survive the scan.
        if (attempt.automatic && isAutoConnecting) {
            disconnect()
            return
        }
        stopScanOnly()
    }

    /**
     * Stops the scanner without touching any attempt or GATT link. Bumping scanGeneration first
     * makes any pending result, failure or timer for the old callback ignore itself. The status
     * only returns to not connected when a scan was running and no link is up, so a connected
     * status is kept.
     */
    private fun stopScanOnly() {
        val wasScanning = _isScanning.value
        scanGeneration += 1
        val callback = activeScanCallback
        activeScanCallback = null
        if (callback != null && hasBLEPermission()) {
            bluetoothAdapter?.bluetoothLeScanner?.stopScan(callback)
        }
        _isScanning.value = false
        isScanRequested = false
        setAutoConnecting(false)
        if (wasScanning && !_isConnected.value) {
            _connectionStatusText.value = context.getString(R.string.bluetooth_not_connected)
        }
    }

    /**
     * The attempt tracker is given elapsedRealtime as its clock, which keeps counting during deep
     * sleep and is not affected by wall-clock changes.
     */
    private val attempt = D15BLEAttempt { SystemClock.elapsedRealtime() }

    /**
     * Arms a timeout for the attempt just begun: 8 s for an automatic reconnect, 15 s for a manual
     * connect. The timer only fails the connection if the attempt with this generation has
     * expired, so a timer left over from an earlier attempt does nothing. An attempt that never
     * reaches notifyMIDIReadyOnce, for example because the characteristic cannot be written, ends
     * here.
     */
    private fun beginAttempt(isAutoReconnect: Boolean) {
        val generation = attempt.begin(isAutoReconnect)
        _isConnecting.value = true
        handler.postDelayed({
            if (attempt.expired(generation)) {
                failConnection(context.getString(
                    if (isAutoReconnect) {
                        R.string.bluetooth_previous_unreachable
                    } else {
                        R.string.bluetooth_connect_timeout
                    }
                ))
            }
        }, if (isAutoReconnect) 8_000L else 15_000L)
    }

    /**
     * Checks run in order: USB suspension, then permission, then scanner availability. Each
     * failure only updates a status text and leaves any running scan and attempt as they are.
     */
    private fun startScanInternal(isAutoReconnect: Boolean) {
        if (isSuspendedForUSB) {
            _connectionStatusText.value = context.getString(R.string.bluetooth_suspended_for_usb)
            return
        }
        if (!hasBLEPermission()) {
            _bluetoothStateText.value = context.getString(R.string.bluetooth_unauthorized)
            return
        }
        val scanner = bluetoothAdapter?.bluetoothLeScanner ?: run {
            _bluetoothStateText.value = context.getString(R.string.bluetooth_unavailable)
            return
        }
        // Idempotent: a re-entrant call during an active scan only updates the
        // auto-reconnect intent. It must NOT wipe the list (the auto-connect
        // match can be in flight) or arm a duplicate timeout that stops the
        // ongoing result window early.
        if (_isScanning.value) {
            setAutoConnecting(isAutoReconnect)
            _connectionStatusText.value = context.getString(
                if (isAutoReconnect) R.string.bluetooth_finding_previous
                else R.string.bluetooth_scanning,
            )
            return
        }
        // A fresh scan empties both the device map and the published list before results arrive,
        // so rows from an earlier scan never mix with new ones.
        discoveredDevices.clear()
        _devices.value = emptyList()
        setAutoConnecting(isAutoReconnect)
        isScanRequested = true
        _connectionStatusText.value = context.getString(if (isAutoReconnect) R.string.bluetooth_finding_previous else R.string.bluetooth_scanning)

        // Scan all BLE devices without a filter
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        val generation = scanGeneration + 1
        scanGeneration = generation
        val callback = scanCallback(generation)
        activeScanCallback = callback
        _isScanning.value = true
        scanner.startScan(null, settings, callback)

        // Manual scans end after 10 s. Automatic scans are skipped here and are limited by the 8 s
        // attempt timeout from beginAttempt instead.
        handler.postDelayed({
            // Generation identity, so a stale timer from a previous scan can't
            // stop the current one.
            if (generation == scanGeneration && _isScanning.value && !attempt.automatic) {
                stopScan()
                _connectionStatusText.value = context.getString(R.string.bluetooth_not_connected)
                setAutoConnecting(false)
            }
        }, 10_000L)
    }

    /**
     * Each scan gets its own callback object bound to its generation, so stopping one scan and
     * starting another can't route the old scanner's results into the new list.
     */
    private fun scanCallback(generation: Long) = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Results are dropped once the scan has been superseded, stopped, or USB has taken
            // over.
            if (generation != scanGeneration || !isScanRequested || isSuspendedForUSB) return
            val device = result.device ?: return
            val rssi = result.rssi
            val scanRecord = result.scanRecord
            val advertisedDeviceName = scanRecord?.deviceName
                ?.trim()
                ?.takeIf { it.isNotEmpty() }

            discoveredDevices[device.address] = device

            val current = _devices.value.toMutableList()
            val existingIndex = current.indexOfFirst { it.address == device.address }
            // An existing row keeps its system flag.
            val existingIsSystem = existingIndex >= 0 && current[existingIndex].isFromSystem
            val address = device.address
            // The name from the advertisement wins over the device's cached name; blank names fall
            // through to the next choice, ending with a localized unnamed-device label.
            val deviceName = advertisedDeviceName
                ?: device.name?.trim()?.takeIf { it.isNotEmpty() }
                ?: context.getString(R.string.bluetooth_unnamed_device)
            val row = BLEDevice(address, deviceName, rssi, existingIsSystem)
            if (existingIndex >= 0) {
                current[existingIndex] = row
            } else {
                current.add(row)
            }
            // System rows sort first, then stronger signal: for example a row at -40 dBm comes
            // before one at -70 dBm, because descending order puts the larger RSSI first.
            _devices.value = current.sortedWith(
                compareByDescending<BLEDevice> { it.isFromSystem }.thenByDescending { it.rssi }
            )

            // Only recognize the remembered device while an automatic attempt is active.
            if (isAutoConnecting && attempt.active && device.address == getLastConnectedAddress()) {
                // connectInternal stops this scan and clears the auto-connect flag, so later
                // results for the same address don't start a second connection.
                connectInternal(device.address)
            }
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>?) {
            // Batch results reuse the single-result path with callbackType 0, so they get the same
            // generation checks and list merging.
            results?.forEach { onScanResult(0, it) }
        }

        // Posted to the main looper and checked against the generation again. During an attempt
        // the failure ends the whole attempt; otherwise only the scan stops and the error code is
        // shown.
        override fun onScanFailed(errorCode: Int) {
            handler.post {
                if (generation != scanGeneration || !isScanRequested || isSuspendedForUSB) return@post
                val message = context.getString(R.string.bluetooth_scan_failed, errorCode)
                if (attempt.active) failConnection(message)
                else {
                    stopScanOnly()
                    _connectionStatusText.value = message
                }
            }
        }
    }

    /**
     * Silently does nothing while USB is active or permission is missing. Otherwise it tears down
     * any prior scan, attempt and link before arming a new 15 s manual attempt.
     */
    fun connect(address: String) {
        if (isSuspendedForUSB || !hasBLEPermission()) return
        disconnect()
        beginAttempt(isAutoReconnect = false)
        connectInternal(address)
    }

    /**
     * Shared by manual connect and by the auto-reconnect match in the scan callback; the caller is
     * expected to have begun an attempt already, because this method arms no timeout.
     */
    private fun connectInternal(address: String) {
        if (isSuspendedForUSB) {
            _connectionStatusText.value = context.getString(R.string.bluetooth_suspended_for_usb)
            return
        }
        if (!hasBLEPermission()) return

        // An address never seen in the current scan is resolved with getRemoteDevice, which lets
        // connectPreviousDeviceOrScan connect to the stored address without scanning.
        val device = discoveredDevices[address] ?: bluetoothAdapter?.getRemoteDevice(address) ?: return
        if (_isScanning.value) stopScanOnly()
        setAutoConnecting(false)
        _connectionStatusText.value = context.getString(R.string.bluetooth_connecting_device, device.name ?: address)
        // The old session is cleared and the old GATT closed before the new connectGatt. Once
        // bluetoothGatt is reassigned, callbacks still arriving for the old object fail the
        // identity checks in gattCallback.
        clearMIDISession()
        bluetoothGatt?.close()
        _isConnected.value = false

        // TRANSPORT_LE connects over BLE only; plain connectGatt defaults to
        // TRANSPORT_AUTO, where a dual-mode peripheral may connect over Classic.
        bluetoothGatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    /**
     * Also the common reset path. The attempt ends and the scan stops first; bluetoothGatt is
     * nulled before the old object is closed, so callbacks already posted for it are dropped. The
     * status shows the USB-suspended text when that flag is set, which is why
     * setUSBTransportActive sets the flag before calling here.
     */
    fun disconnect() {
        attempt.finish()
        _isConnecting.value = false
        stopScanOnly()
        val gatt = bluetoothGatt
        bluetoothGatt = null
        clearMIDISession()
        _isConnected.value = false
        _connectedDeviceName.value = null
        _connectedDeviceAddress.value = null
        if (hasBLEPermission()) {
            gatt?.disconnect()
            gatt?.close()
        }
        _connectionStatusText.value = context.getString(
            if (isSuspendedForUSB) R.string.bluetooth_suspended_for_usb
            else R.string.bluetooth_disconnected,
        )
    }

    /**
     * disconnect writes its own status text, so the failure message has to be assigned afterwards
     * to be the one shown.
     */
    private fun failConnection(message: String) {
        disconnect()
        _connectionStatusText.value = message
    }

    // Called on app start/resume to auto-reconnect
    fun autoConnectLastDevice() {
        if (isSuspendedForUSB) return
        if (!_isAutoReconnectEnabled.value) return
        if (!hasBLEPermission()) return
        // Returns when any link, GATT object or attempt already exists, so repeated resume calls
        // can't stack reconnect scans.
        if (_isConnected.value || bluetoothGatt != null || attempt.active) return

        val lastAddr = getLastConnectedAddress() ?: return
        Log.d(TAG, "autoConnect: scanning for last device $lastAddr")
        // Scan and match by address
        beginAttempt(isAutoReconnect = true)
        startScanInternal(isAutoReconnect = true)
    }

    /**
     * With a remembered address it connects directly without scanning, which falls back on
     * getRemoteDevice; with none it starts a manual scan.
     */
    fun connectPreviousDeviceOrScan() {
        if (isSuspendedForUSB || _isConnected.value || attempt.active) return
        val lastAddr = getLastConnectedAddress()
        if (lastAddr != null) {
            // Use the last connected address directly
            connect(lastAddr)
        } else {
            startScan()
        }
    }

    private fun updateReceivedPacketText(value: ByteArray, source: String) {
        val hex = D15PacketText.hex(value)
        _lastReceivedText.value = hex
        if (logReceivedPackets) Log.d(TAG, "onCharacteristicChanged ($source): $hex")
    }

    /**
     * Resets every per-session value: MTU back to 23, no writable characteristic, empty queue,
     * parser state dropped. Increasing writeSequence invalidates any write timeout still pending.
     */
    private fun clearMIDISession() {
        onMIDIClosed?.invoke()
        midiReadyNotified = false
        negotiatedMTU = 23
        writableCharacteristic = null
        writeQueue.clear()
        writeSequence += 1
        isWriting = false
        midiParser.reset()
    }

    private val gattCallback = object : BluetoothGattCallback() {
        // Ignores callbacks for any GATT object other than the current one. A connected state with
        // a non-success status is treated as a failure and the link is torn down.
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // All state work on the main looper — the GATT callback can arrive
            // on a binder thread.
            handler.post {
            if (gatt !== bluetoothGatt) return@post
            val deviceAddress = gatt.device?.address
            Log.d(TAG, "onConnectionStateChange: status=$status newState=$newState device=$deviceAddress")
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        Log.w(TAG, "Connected but status=$status, treating as failure")
                        failConnection(context.getString(R.string.bluetooth_connect_failed, status))
                        return@post
                    }
                    midiReadyNotified = false
                    _isConnected.value = true
                    _connectedDeviceName.value = gatt.device?.name
                    _connectedDeviceAddress.value = gatt.device?.address
                    _connectionStatusText.value = context.getString(R.string.bluetooth_discovering_services)
                    // Request a larger MTU for throughput
                    if (!gatt.requestMtu(517)) {
                        Log.w(TAG, "requestMtu failed, discovering services directly")
                        gatt.discoverServices()
                    }
                }
                // Any disconnect ends the session through failConnection; a success status reports
                // a plain disconnect and any other status includes the status code.
                BluetoothProfile.STATE_DISCONNECTED -> {
                    val statusMessage = when (status) {
                        BluetoothGatt.GATT_SUCCESS -> context.getString(R.string.bluetooth_disconnected)
                        else -> context.getString(R.string.bluetooth_connect_failed, status)
                    }
                    failConnection(statusMessage)
                }
            }
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            handler.post {
            if (gatt !== bluetoothGatt) return@post
            // A failed negotiation falls back to 23; a reported value outside 23..517 is clamped,
            // so for example 600 becomes 517.
            negotiatedMTU =
                if (status == BluetoothGatt.GATT_SUCCESS) mtu.coerceIn(23, 517) else 23
            // Now discover services
            gatt.discoverServices()
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            handler.post {
            if (gatt !== bluetoothGatt) return@post
            Log.d(TAG, "onServicesDiscovered: status=$status")
            // A failed discovery only changes the status text; the attempt timeout is still
            // running.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                _connectionStatusText.value = context.getString(R.string.bluetooth_service_failed)
                return@post
            }

            // Log all discovered services for debugging
            for (svc in gatt.services) {
                val svcUuid = svc.uuid
                val charCount = svc.characteristics.size
                Log.d(TAG, "Service: $svcUuid chars=$charCount")
                for (c in svc.characteristics) {
                    val charUuid = c.uuid
                    val charProps = c.properties
                    Log.d(TAG, "  Characteristic: $charUuid props=$charProps")
                }
            }

            // Only a device exposing the BLE MIDI service is treated as MIDI.
            // Do not treat an ordinary BLE peripheral's first characteristic as MIDI.
            val midiService = gatt.getService(MIDI_SERVICE_UUID)
            // The report is posted again and checks identity a second time, so a disconnect that
            // happened in between suppresses the message and the onMIDIUnavailable call.
            if (midiService == null) {
                Log.w(TAG, "Selected device does not expose BLE MIDI")
                // Report on a later turn of the main looper.
                this@BLEGuitarManager.handler.post {
                    if (gatt !== bluetoothGatt) return@post
                    _connectionStatusText.value = context.getString(R.string.bluetooth_no_midi_service)
                    onMIDIUnavailable?.invoke(context.getString(R.string.bluetooth_no_midi_detail))
                }
                return@post
            }
            val midiChar = midiService.getCharacteristic(MIDI_CHARACTERISTIC_UUID)

            if (midiChar != null) {
                Log.d(TAG, "MIDI characteristic found, enabling notifications")
                // Notifications are enabled locally first; the descriptor write below asks the
                // peripheral to start sending them, and its success in onDescriptorWrite marks the
                // session ready.
                gatt.setCharacteristicNotification(midiChar, true)
                val descriptor = midiChar.getDescriptor(CCC_DESCRIPTOR_UUID)
                if (descriptor != null) {
                    enableNotification(gatt, descriptor)
                } else {
                    Log.w(TAG, "CCC descriptor not found on MIDI characteristic")
                }

                // Check if characteristic is writable
                if (midiChar.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0 ||
                    midiChar.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) {
                    writableCharacteristic = midiChar
                    Log.d(TAG, "Writable characteristic set")
                }
            } else {
                Log.w(TAG, "MIDI characteristic not found in MIDI service")
            }
            _connectionStatusText.value = context.getString(R.string.bluetooth_preparing_midi)
            Log.d(TAG, "Service discovery complete, writable=${writableCharacteristic != null}")
            // Without a CCC descriptor no descriptor write will confirm readiness,
            // so signal it once the rest of service discovery has run.
            if (midiChar != null && midiChar.getDescriptor(CCC_DESCRIPTOR_UUID) == null) {
                handler.post {
                    if (gatt === bluetoothGatt) notifyMIDIReadyOnce()
                }
            }

            // Request high connection priority for low latency.
            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
            }
        }

        // API 33 added a writeDescriptor overload that takes the value; older versions set the
        // value on the descriptor object and then write it.
        private fun enableNotification(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            } else {
                @Suppress("DEPRECATION")
                descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                @Suppress("DEPRECATION")
                gatt.writeDescriptor(descriptor)
            }
        }

        // Runs on the calling thread and posts only the readiness step. The identity check is
        // repeated on the main looper because the link may have changed meanwhile.
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (gatt !== bluetoothGatt) return
            Log.d(TAG, "onDescriptorWrite: uuid=${descriptor.uuid} status=$status")
            if (descriptor.uuid == CCC_DESCRIPTOR_UUID && status == BluetoothGatt.GATT_SUCCESS) {
                this@BLEGuitarManager.handler.post {
                    if (gatt === bluetoothGatt) notifyMIDIReadyOnce()
                }
            }
        }

        // API < 33: deprecated callback with characteristic.value
        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // The trace is received and queued here, then dispatched on the main looper where
            // parsing happens.
            if (gatt !== bluetoothGatt) return
            // Claim the trace synchronously in the GATT callback.
            val traceId = D15PerformanceTrace.received("BLE")
            @Suppress("DEPRECATION")
            val value = characteristic.value?.copyOf() ?: return
            if (value.isEmpty()) return
            updateReceivedPacketText(value, "legacy")
            D15PerformanceTrace.queued(traceId)
            handler.post {
                if (gatt === bluetoothGatt) D15PerformanceTrace.dispatch(traceId) { parseMIDIMessages(value) }
            }
        }

        // API 33+: new callback
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            if (gatt !== bluetoothGatt) return
            if (value.isNotEmpty()) {
                val traceId = D15PerformanceTrace.received("BLE")
                updateReceivedPacketText(value, "API33")
                D15PerformanceTrace.queued(traceId)
                handler.post {
                    if (gatt === bluetoothGatt) D15PerformanceTrace.dispatch(traceId) { parseMIDIMessages(value) }
                }
            }
        }

        // Any completion, failed or not, clears the in-flight flag and starts the next queued
        // packet; a failure is only logged and the packet is not retried.
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            handler.post {
            if (gatt !== bluetoothGatt) return@post
            isWriting = false
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "onCharacteristicWrite failed: status=$status")
            }
            processWriteQueue()
            }
        }
    }

    /**
     * Issues at most one write at a time: returns while one is in flight, otherwise dequeues the
     * oldest packet. Callers enqueue and then call here; onCharacteristicWrite or the timeout
     * below restarts the queue.
     */
    private fun processWriteQueue() {
        if (isWriting) return
        val data = writeQueue.removeFirstOrNull() ?: return
        val characteristic = writableCharacteristic ?: return
        val gatt = bluetoothGatt ?: return
        isWriting = true
        // Captured so the timeout below can tell whether a newer write or a session reset has
        // happened since.
        val sequence = ++writeSequence
        val writeType = if (characteristic.properties and
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) {
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        } else {
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        }

        // API 33 added a writeCharacteristic overload that takes the data and write type; older
        // versions set both on the shared characteristic object before writing.
        val accepted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeCharacteristic(characteristic, data, writeType) == BluetoothStatusCodes.SUCCESS
        } else {
            @Suppress("DEPRECATION")
            characteristic.value = data
            @Suppress("DEPRECATION")
            characteristic.writeType = writeType
            @Suppress("DEPRECATION")
            gatt.writeCharacteristic(characteristic)
        }
        // A write the stack refuses, as while it is busy, goes back to the front of the queue; the
        // timeout below sends it again.
        if (!accepted) writeQueue.addFirst(data)
        _lastSentText.value = data.joinToString(" ") { String.format("%02X", it) }
        Log.d(TAG, "send: ${data.joinToString(" ") { String.format("%02X", it) }}")
        // Safety timeout in case the write callback never arrives
        handler.postDelayed({
            if (isWriting && sequence == writeSequence && gatt === bluetoothGatt) {
                Log.w(TAG, "write timeout, forcing queue advance")
                isWriting = false
                if (writeQueue.isNotEmpty()) processWriteQueue()
            }
        }, 200L)
    }

    /**
     * Drops the packet with a log when there is no link or no writable characteristic; it does not
     * wait for the ready signal, so writes can go out as soon as discovery has found a writable
     * characteristic.
     */
    fun send(data: ByteArray) {
        val char = writableCharacteristic
        val gatt = bluetoothGatt
        if (char == null || gatt == null) {
            Log.w(TAG, "send: not connected or no writable characteristic")
            return
        }
        writeQueue.add(data)
        processWriteQueue()
    }

    /**
     * Each control change produced by the command becomes its own 5-byte packet and queue entry,
     * sent in the command's order.
     */
    fun send(command: D15HardwareCommand) {
        val messages = command.toMIDIControlChanges()
        for ((ccNumber, value) in messages) {
            sendMIDIControlChange(ccNumber, value)
        }
    }

    /**
     * controller and value pass through toByte, which keeps only their low 8 bits.
     */
    fun sendMIDIControlChange(controller: Int, value: Int) {
        // BLE MIDI packet: [header, timestamp, status, data1, data2]
        send(byteArrayOf(0x80.toByte(), 0x80.toByte(), 0xBF.toByte(), controller.toByte(), value.toByte()))
    }

    /**
     * D15BLEMIDIPackets splits the message into fragments; each fragment is a separate write, and
     * the shared queue keeps them in order.
     */
    fun sendSysExMessage(message: ByteArray) {
        val fragments = D15BLEMIDIPackets.sysEx(message)
        // Intentional writes share one ordered queue and one-write-in-flight gate.
        for (fragment in fragments) send(fragment)
    }

    /**
     * Returns false when nothing was queued: the session is not ready, the link or characteristic
     * is missing, or no packets were built. Unlike send, all packets are appended at once before
     * the queue starts.
     */
    internal fun sendFirmwareUpdateBatch(messages: List<ByteArray>): Boolean {
        // Only queue while the MIDI session is ready and connected.
        if (!midiReadyNotified || !_isConnected.value ||
            bluetoothGatt == null || writableCharacteristic == null) return false
        val packets = D15BLEMIDIPackets.firmwareUpdateBatch(
            messages,
            negotiatedMTU,
            (SystemClock.elapsedRealtime() and 0x1fffL).toInt(),
        )
        if (packets.isEmpty()) return false
        writeQueue.addAll(packets)
        processWriteQueue()
        return true
    }

    /**
     * The fragment capacity depends on the negotiated MTU, so the same message splits into fewer
     * fragments after a larger MTU has been negotiated.
     */
    fun sendIdentityHandshakeMessage(message: ByteArray) {
        val capacity = D15BLEMIDIPackets.identityCapacity(message, negotiatedMTU)
        val fragments = D15BLEMIDIPackets.sysEx(message, capacity)
        // Intentional writes share one ordered queue and one-write-in-flight gate.
        for (fragment in fragments) send(fragment)
    }

    /**
     * The parser keeps state between packets and is reset with each session. Channel events go to
     * onMIDIMessage and complete SysEx messages to onSysExMessage, in the order they were parsed.
     */
    private fun parseMIDIMessages(data: ByteArray) {
        for (event in midiParser.parse(data)) when (event) {
            is D15IncomingMIDIEvent.Channel -> emitMIDI(event.status, event.data1, event.data2)
            is D15IncomingMIDIEvent.SysEx -> onSysExMessage?.invoke(event.bytes)
        }
    }

    private fun emitMIDI(status: Int, data1: Int, data2: Int) {
        onMIDIMessage?.invoke(status, data1, data2)
    }

    /**
     * The preference is saved before acting. Enabling it attempts a reconnect at once; disabling
     * it ends only an automatic attempt, and a manual connection or scan continues.
     */
    fun setAutoReconnect(enabled: Boolean) {
        _isAutoReconnectEnabled.value = enabled
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_AUTO_RECONNECT, enabled).apply()
        // Turning the preference off ends an automatic reconnect attempt.
        // A manual connection/scan is not switched off.
        if (enabled) autoConnectLastDevice()
        else if (attempt.automatic) disconnect()
    }

    /**
     * true → USB MIDI is active: drop any BLE attempt and block scanning and
     * auto-connect. false → show the USB-disconnected status and try to
     * auto-reconnect the last BLE device.
     */
    fun setUSBTransportActive(active: Boolean) {
        // Repeating the current value is a no-op, so a repeated true doesn't tear down again and a
        // repeated false doesn't start another reconnect.
        if (isSuspendedForUSB == active) return
        isSuspendedForUSB = active
        if (active) {
            disconnect()
            _connectionStatusText.value =
                context.getString(R.string.bluetooth_suspended_for_usb)
        } else {
            _connectionStatusText.value =
                context.getString(R.string.bluetooth_usb_disconnected)
            // autoConnectLastDevice still applies its own checks, so this does nothing when
            // auto-reconnect is off or no address is stored.
            autoConnectLastDevice()
        }
    }

    private fun getAutoReconnectPref(): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_AUTO_RECONNECT, true)

    /**
     * On Android 12 and later BLE scan and connect each need their own runtime permission; earlier
     * versions need fine location for scanning. All listed permissions must be granted.
     */
    private fun hasBLEPermission(): Boolean {
        val perms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        return perms.all { ActivityCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    }

    fun cleanup() {
        disconnect()
    }

    /**
     * Ending the ViewModel closes any GATT link and stops the scan through disconnect.
     */
    override fun onCleared() {
        super.onCleared()
        cleanup()
    }

    /**
     * Only reconnects when not connected and auto-reconnect is on; autoConnectLastDevice also
     * returns when a GATT object or attempt already exists.
     */
    fun onResume() {
        if (!hasBLEPermission()) return
        if (!_isConnected.value && _isAutoReconnectEnabled.value) {
            autoConnectLastDevice()
        }
    }

    // Remembers the currently connected device for auto-reconnect
    fun rememberAcceptedDevice() {
        // This is the only place that stores the address used by auto-reconnect; the connection
        // flow never saves it by itself. With no current GATT object nothing is stored.
        bluetoothGatt?.device?.address?.let { setLastConnectedAddress(it) }
    }

    /**
     * Requires a writable characteristic, so a notify-only device never becomes ready and its
     * attempt ends by timeout. Finishing the attempt here keeps its pending timer from failing a
     * link that has just become ready.
     */
    private fun notifyMIDIReadyOnce() {
        if (midiReadyNotified || writableCharacteristic == null) return
        attempt.finish()
        _isConnecting.value = false
        midiReadyNotified = true
        _connectionStatusText.value = context.getString(R.string.bluetooth_midi_ready)
        onMIDIReady?.invoke()
    }
}
