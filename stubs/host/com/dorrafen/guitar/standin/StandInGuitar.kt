/*
 * Stand-in for the D15 guitar, a device that can't be had here. It joins the app under
 * Robolectric through the Bluetooth shadows: a scan finds it advertising the BLE-MIDI service, a
 * connect opens that service's MIDI characteristic, the app's writes reach it and it answers with
 * characteristic-changed notifications in BLE-MIDI packets. It is legacy firmware (hardware 3,
 * needing no identity): it answers the firmware query 0x48 with 0x49 and the MAC query 0x4A with
 * 0x4B, keeps the settings it is sent (CC 40-44, 46, 48+43, the custom chord bank 0x01, the tail
 * modes 0x40) and answers reads (CC 45 = 1, custom bank read 0x02) from what it keeps. It has no
 * board certificate, so it can't pass the identity check of hardware 4; identity (type 2), OTA
 * (type 3) and the hardware-4 frames (volume, lights, EQ, key guidance) get no answer. Robolectric
 * has no MidiManager shadow, so there is no USB MIDI path.
 *
 * Attach it before the app scans: StandInGuitar.attach(context).
 */
package com.dorrafen.guitar.standin

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.UUID
import org.robolectric.Shadows.shadowOf

class StandInGuitar private constructor(val address: String, val name: String) {

    companion object {
        private val MIDI_SERVICE = UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700")
        private val MIDI_CHARACTERISTIC = UUID.fromString("7772E5DB-3868-4112-A1A9-F2669D106BF3")
        private val CCC = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")
        private val PREFIX = listOf(0xF0, 0x7D, 0x15, 0x45, 0x01)
        private const val HARDWARE = 3
        private const val VERSION = "3.1.0"

        /**
         * Grants the Bluetooth permissions a user would grant, switches the adapter on and puts the
         * guitar's advertisement where every later scan finds it.
         */
        fun attach(context: Context, address: String = "D4:15:00:00:00:03", name: String = "D15 Guitar"): StandInGuitar {
            val guitar = StandInGuitar(address, name)
            val application = context.applicationContext as Application
            shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            val adapter = (application.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            shadowOf(adapter).setEnabled(true)
            val device = adapter.getRemoteDevice(address)
            shadowOf(device).setName(name)
            shadowOf(device).setGattConnectionInterceptor { gatt -> guitar.Link(gatt) }
            // Flags, the complete list of 128-bit service UUIDs (little endian) and the local name.
            val uuid = java.nio.ByteBuffer.allocate(16).putLong(MIDI_SERVICE.mostSignificantBits)
                .putLong(MIDI_SERVICE.leastSignificantBits).array().reversedArray()
            val advertisement = byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid +
                byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray(Charsets.US_ASCII)
            @Suppress("DEPRECATION")
            shadowOf(adapter.bluetoothLeScanner).addScanResult(
                ScanResult(device, ScanRecord.parseFromBytes(advertisement), -48, SystemClock.elapsedRealtimeNanos()))
            return guitar
        }
    }

    // What the guitar keeps across connections, starting from its factory state.
    var mode = 0; private set
    var style = 0; private set
    var capo = 0; private set
    var bpm = 75; private set
    var chordBank = 0; private set
    var rhythm = 0; private set
    var tailFlags = 1; private set
    private var bpmHigh: Int? = null
    private var bpmHighAt = 0L
    // Eight slots of id low, id high and six notes: C, Dm, Em, F, G, Am, Bdim, G7.
    private var customBank: List<Int> = listOf(
        22, 0, 0, 48, 52, 55, 60, 64, 42, 0, 0, 0, 50, 57, 62, 65, 55, 0, 40, 47, 52, 55, 59, 64,
        59, 0, 41, 48, 53, 57, 60, 65, 70, 0, 43, 47, 50, 55, 59, 67, 9, 0, 0, 45, 52, 57, 60, 64,
        79, 0, 0, 47, 53, 59, 62, 65, 73, 0, 43, 47, 50, 55, 59, 65,
    )
    private val handler = Handler(Looper.getMainLooper())
    private var link: Link? = null
    val isConnected: Boolean get() = link?.notifying == true

    /** Presses chord [index] 0..7 of the current bank (CC 47), or releases it with null. */
    fun chord(index: Int?) {
        link?.notifyChannel(listOf(listOf(0xBF, 47, index ?: 127)))
    }

    /**
     * One GATT link to the app. It stands between the shadow and the app's callback, so the app's
     * writes come through here before the app hears they are done.
     */
    private inner class Link(private val gatt: BluetoothGatt) : BluetoothGattCallback() {
        private val app: BluetoothGattCallback = shadowOf(gatt).gattCallback
        private val characteristic = BluetoothGattCharacteristic(MIDI_CHARACTERISTIC,
            BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or
                BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)
        private var mtu = 23
        var notifying = false
        private var sysEx: MutableList<Int>? = null
        private var status = 0
        private val data = mutableListOf<Int>()

        init {
            characteristic.addDescriptor(BluetoothGattDescriptor(CCC,
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
            val service = BluetoothGattService(MIDI_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            service.addCharacteristic(characteristic)
            shadowOf(gatt).addDiscoverableService(service)
            shadowOf(gatt).allowCharacteristicNotification(characteristic)
            shadowOf(gatt).setGattCallback(this)
            link = this
            // The guitar accepts the connection a moment later, as a radio link would.
            handler.post { if (link === this) shadowOf(gatt).notifyConnection(address) }
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && link === this) link = null
            app.onConnectionStateChange(gatt, status, newState)
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) this.mtu = mtu.coerceIn(23, 517)
            app.onMtuChanged(gatt, mtu, status)
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            @Suppress("DEPRECATION")
            if (descriptor.uuid == CCC) notifying = descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            app.onDescriptorWrite(gatt, descriptor, status)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            @Suppress("DEPRECATION")
            val packet = characteristic.value?.copyOf()
            app.onCharacteristicWrite(gatt, characteristic, status)
            if (packet != null && link === this) receive(packet.map { it.toInt() and 0xFF })
        }

        /**
         * BLE-MIDI: a header byte, then each message after a timestamp byte; data bytes with no
         * timestamp continue the running status or a SysEx begun in an earlier packet, and a SysEx
         * ends with a timestamp and F7.
         */
        private fun receive(packet: List<Int>) {
            if (packet.size < 2 || packet[0] < 0x80) return
            var afterTimestamp = false
            for (value in packet.drop(1)) {
                val frame = sysEx
                when {
                    value < 0x80 -> {
                        afterTimestamp = false
                        if (frame != null) frame += value
                        else if (status != 0) {
                            data += value
                            if (data.size == 2) { if (status == 0xBF) control(data[0], data[1]); data.clear() }
                        }
                    }
                    !afterTimestamp -> afterTimestamp = true
                    frame != null -> {
                        afterTimestamp = false
                        sysEx = null
                        if (value == 0xF7) handleFrame(frame + value)
                    }
                    value == 0xF0 -> { afterTimestamp = false; sysEx = mutableListOf(value); status = 0 }
                    else -> { afterTimestamp = false; status = value; data.clear() }
                }
            }
        }

        fun notifyChannel(messages: List<List<Int>>) {
            val limit = mtu - 3
            var packet = mutableListOf(0x80)
            for (message in messages) {
                if (packet.size + 1 + message.size > limit) { notify(packet); packet = mutableListOf(0x80) }
                packet += 0x80
                packet += message
            }
            notify(packet)
        }

        private fun notifySysEx(frame: List<Int>) {
            val limit = mtu - 3
            var packet = mutableListOf(0x80, 0x80, 0xF0)
            for (value in frame.subList(1, frame.size - 1)) {
                if (packet.size == limit) { notify(packet); packet = mutableListOf(0x80) }
                packet += value
            }
            if (packet.size + 2 > limit) { notify(packet); packet = mutableListOf(0x80) }
            notify(packet + listOf(0x80, 0xF7))
        }

        private fun notify(packet: List<Int>) {
            if (!notifying) return
            val bytes = packet.map(Int::toByte).toByteArray()
            handler.post { if (link === this) app.onCharacteristicChanged(gatt, characteristic, bytes) }
        }

        private fun control(controller: Int, value: Int) {
            when (controller) {
                40 -> mode = value
                41 -> style = value
                42 -> capo = value.coerceIn(0, 12)
                44 -> chordBank = value
                46 -> if (value in 0..7) rhythm = value
                48 -> { bpmHigh = value; bpmHighAt = SystemClock.uptimeMillis() }
                43 -> {
                    val high = bpmHigh?.takeIf { SystemClock.uptimeMillis() - bpmHighAt < 500 } ?: 0
                    bpm = ((high shl 7) or value).coerceIn(40, 180)
                    bpmHigh = null
                }
                45 -> if (value == 1) notifyChannel(listOf(40 to mode, 41 to style, 42 to capo,
                    48 to (bpm shr 7), 43 to (bpm and 0x7F), 44 to chordBank, 46 to rhythm, 50 to 0)
                    .map { (cc, v) -> listOf(0xBF, cc, v) })
            }
        }

        /** Type-1 frames, checked by their 14-bit sum of the bytes after F0; others get no answer. */
        private fun handleFrame(frame: List<Int>) {
            if (frame.size < 9 || frame.take(5) != PREFIX) return
            if (frame.subList(1, frame.size - 3).sum() and 0x3FFF != frame[frame.size - 3] or (frame[frame.size - 2] shl 7)) return
            val payload = frame.subList(6, frame.size - 3)
            when (frame[5]) {
                0x48 -> if (payload.size == 4) reply(0x49, payload + listOf(1, HARDWARE, 1, 0, 0, VERSION.length) + VERSION.map { it.code })
                0x4A -> if (payload.size == 4) reply(0x4B, payload + address.split(":").flatMap {
                    val octet = it.toInt(16)
                    listOf(octet and 0x7F, octet shr 7)
                })
                0x40 -> if (payload.size == 2 && payload[0] <= 3) { tailFlags = payload[0]; reply(0x41, payload) }
                0x01 -> if (payload.size == 64) { customBank = payload.toList(); reply(0x04, emptyList()) }
                0x02 -> if (payload.isEmpty()) reply(0x03, customBank)
            }
        }

        private fun reply(command: Int, payload: List<Int>) {
            val body = PREFIX + command + payload
            val sum = body.drop(1).sum()
            notifySysEx(body + listOf(sum and 0x7F, (sum shr 7) and 0x7F, 0xF7))
        }
    }
}
