/*
 * Drives BLEGuitarManager against Robolectric's Bluetooth shadows. Scan results are injected into
 * the manager's scan callback, and a connection is completed by giving the shadow GATT a service
 * and then reporting the link up. The first test follows a device from scan to a ready MIDI
 * characteristic and checks outgoing writes, a retried busy write and a parsed notification. The
 * second connects to a device without the MIDI service, then shows that an active USB transport
 * drops Bluetooth and blocks scanning.
 */
package com.dorrafen.guitar.ble

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dorrafen.guitar.R
import com.dorrafen.guitar.midi.D15HardwareCommand
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BLEGuitarManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val adapter: BluetoothAdapter get() =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    /**
     * The service and characteristic the manager needs; the shadow GATT is given these so
     * discovery finds MIDI.
     */
    private val midiService = UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700")
    private val midiCharacteristic = UUID.fromString("7772E5DB-3868-4112-A1A9-F2669D106BF3")

    @Before
    fun grant() {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
    }

    /**
     * Runs all due main-looper work, after which readiness, status and received messages are
     * asserted.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun scanAndSee(manager: BLEGuitarManager, address: String, name: String, rssi: Int) {
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        // single() fails unless exactly one scan callback is registered, so startScan must have
        // run first.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
            .onScanResult(0, ScanResult(device, null, rssi, 0L))
    }

    /**
     * The newest GATT the device opened, which is the one the latest connect made.
     */
    private fun gattOf(address: String): BluetoothGatt =
        shadowOf(adapter.getRemoteDevice(address)).bluetoothGatts.last()

    @Test
    fun scanListsDevicesAndConnectReachesTheMIDICharacteristic() {
        val manager = BLEGuitarManager(context)
        manager.startScan()
        assertTrue(manager.isScanning.value)
        scanAndSee(manager, "11:22:33:44:55:66", "Other", -70)
        scanAndSee(manager, "AA:BB:CC:DD:EE:01", "D15 Guitar", -40)
        // The later-seen device at -40 is listed before the earlier one at -70, so the list is not
        // in arrival order.
        assertEquals(listOf("D15 Guitar", "Other"), manager.devices.value.map { it.name })

        var ready = 0
        val received = mutableListOf<Triple<Int, Int, Int>>()
        manager.onMIDIReady = { ready++ }
        manager.onMIDIMessage = { status, data1, data2 -> received += Triple(status, data1, data2) }
        manager.connect("AA:BB:CC:DD:EE:01")
        assertFalse(manager.isScanning.value)
        val gatt = gattOf("AA:BB:CC:DD:EE:01")
        val characteristic = BluetoothGattCharacteristic(midiCharacteristic,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        characteristic.addDescriptor(BluetoothGattDescriptor(
            UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"), BluetoothGattDescriptor.PERMISSION_WRITE))
        val service = BluetoothGattService(midiService, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(characteristic)
        // The service is added before the connection is reported, so the discovery that follows
        // can find it.
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).notifyConnection("AA:BB:CC:DD:EE:01")
        idle()
        assertEquals(1, ready)
        assertTrue(manager.isConnected.value)
        assertEquals(context.getString(R.string.bluetooth_midi_ready), manager.connectionStatusText.value)

        // Out: a CC on channel 16 with header and timestamp; in: a note-on notification.
        manager.send(D15HardwareCommand.SetCapo(3))
        idle()
        // latestWrittenBytes holds only the most recent write; capo 3 is its last byte.
        assertArrayEquals(byteArrayOf(0x80.toByte(), 0x80.toByte(), 0xbf.toByte(), 42, 3),
            shadowOf(gatt).latestWrittenBytes)
        // A write the busy stack refuses goes out again.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY)
        // This write is refused as busy. Success is restored before time advances, so the resend
        // is accepted.
        manager.send(D15HardwareCommand.SetCapo(5))
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS)
        // Advancing the clock by 300 ms, rather than a plain idle, lets a delayed resend scheduled
        // within that span run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertArrayEquals(byteArrayOf(0x80.toByte(), 0x80.toByte(), 0xbf.toByte(), 42, 5),
            shadowOf(gatt).latestWrittenBytes)
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic,
            byteArrayOf(0x80.toByte(), 0x80.toByte(), 0x90.toByte(), 60, 100))
        idle()
        // The header and timestamp are stripped, and status and data arrive as a single triple
        // with nothing else received.
        assertEquals(listOf(Triple(0x90, 60, 100)), received)
    }

    @Test
    fun aDeviceWithoutMIDIIsReportedAndUSBSuspendsBluetooth() {
        val manager = BLEGuitarManager(context)
        var unavailable: String? = null
        manager.onMIDIUnavailable = { unavailable = it }
        manager.connect("AA:BB:CC:DD:EE:02")
        val gatt = gattOf("AA:BB:CC:DD:EE:02")
        // The only service has a random UUID, so the MIDI service is absent.
        shadowOf(gatt).addDiscoverableService(
            BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY))
        shadowOf(gatt).notifyConnection("AA:BB:CC:DD:EE:02")
        idle()
        // The callback gets the detail text, while the status shows a separate no-service text.
        assertEquals(context.getString(R.string.bluetooth_no_midi_detail), unavailable)
        assertEquals(context.getString(R.string.bluetooth_no_midi_service), manager.connectionStatusText.value)

        // Turning the USB transport on drops the Bluetooth connection; a later startScan starts no
        // scan and leaves the suspended status.
        manager.setUSBTransportActive(true)
        assertFalse(manager.isConnected.value)
        manager.startScan()
        assertFalse(manager.isScanning.value)
        assertEquals(context.getString(R.string.bluetooth_suspended_for_usb), manager.connectionStatusText.value)
    }
}
