/*
 * Tests USBMIDIManager against a fake MIDI system service. The fake reports the devices in
 * attached, keeps the listener the manager registers, and records the id of every device it is
 * asked to open. When answerOpen is true it answers each open at once with no device; when it is
 * false it never answers. manager() installs this service before constructing the manager, and
 * time moves only as the main looper is idled, so retry and timeout delays can be counted exactly
 * in milliseconds.
 */
package com.dorrafen.guitar.usb

import android.app.Application
import android.content.Context
import android.media.midi.IMidiDeviceListener
import android.media.midi.IMidiDeviceOpenCallback
import android.media.midi.IMidiManager
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiManager
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dorrafen.guitar.R
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl

@RunWith(RobolectricTestRunner::class)
class USBMIDIManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val attached = mutableListOf<MidiDeviceInfo>()
    private val opened = mutableListOf<Int>()
    /**
     * Set when the manager registers; tests call onDeviceAdded on it to simulate a device being
     * attached.
     */
    private var listener: IMidiDeviceListener? = null
    /** true: the system answers an open with no device; false: it never answers. */
    private var answerOpen = true

    private val service = object : IMidiManager.Default() {
        override fun getDevices(): Array<MidiDeviceInfo> = attached.toTypedArray()
        override fun registerListener(token: IBinder?, value: IMidiDeviceListener?) { listener = value }
        override fun openDevice(token: IBinder?, info: MidiDeviceInfo, callback: IMidiDeviceOpenCallback) {
            opened += info.id
            // A null device is how a failed open reaches the manager.
            if (answerOpen) callback.onDeviceOpened(null, null)
        }
    }

    /**
     * A device with one input and one output port, named through its name property.
     */
    private fun usbDevice(id: Int, name: String, type: Int = MidiDeviceInfo.TYPE_USB) = MidiDeviceInfo(
        type, id, 1, 1, arrayOf("in"), arrayOf("out"),
        Bundle().apply { putString(MidiDeviceInfo.PROPERTY_NAME, name) }, false, MidiDeviceInfo.PROTOCOL_UNKNOWN,
    )

    private fun manager(): USBMIDIManager {
        // Must run before the constructor, or the manager would not see the fake service.
        Shadow.extract<ShadowContextImpl>(context.baseContext).setSystemService(Context.MIDI_SERVICE, MidiManager(service))
        return USBMIDIManager(context)
    }

    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun aFailedOpenIsRetriedTwiceThenLeft() {
        attached += usbDevice(1, "Network Session 1")
        attached += usbDevice(2, "ESP32 Guitar")
        val usb = manager()
        shadowOf(Looper.getMainLooper()).idle()
        // Only the guitar is tried; its open gives no device, so it is retried after 700 ms.
        assertEquals(listOf(2), opened)
        assertEquals(context.getString(R.string.usb_retrying), usb.connectionStatusText.value)
        // Two retries 700 ms apart make three opens in all, after which the status changes to open
        // failed.
        advance(700)
        advance(700)
        assertEquals(listOf(2, 2, 2), opened)
        assertEquals(context.getString(R.string.usb_open_failed), usb.connectionStatusText.value)
        // No further attempts follow, even after 5 s.
        advance(5_000)
        assertEquals(3, opened.size)
        // Resuming USB gives fresh attempts; an open that never answers times out after 3.5 s.
        answerOpen = false
        usb.resumeUSB()
        // resumeUSB opens at once, without waiting for the looper.
        assertEquals(4, opened.size)
        advance(3_499)
        assertEquals(4, opened.size)
        // At 3500 ms the pending open times out, and the retry 700 ms later is the fifth open.
        advance(1 + 700)
        assertEquals(5, opened.size)
        assertFalse(usb.isConnected.value)
    }

    @Test
    fun bluetoothIsPreferredUntilANewDeviceIsAttached() {
        // Opens stay pending, so only the timeout or a device change could trigger another
        // attempt.
        answerOpen = false
        attached += usbDevice(2, "D15")
        val usb = manager()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(usb.hasAvailableDevice.value)
        usb.useBluetoothTemporarily()
        assertTrue(usb.temporarilyUsingBluetooth.value)
        assertEquals(context.getString(R.string.usb_paused), usb.connectionStatusText.value)
        // A refresh keeps Bluetooth, and the pending open is neither timed out nor retried.
        usb.refreshDevices()
        // 10 s is well beyond both the 3.5 s timeout and the 700 ms retry delay, yet no new open
        // happens.
        advance(10_000)
        assertEquals(listOf(2), opened)
        // A Bluetooth MIDI device is never taken; a newly attached USB guitar switches back to USB.
        attached += usbDevice(3, "Guitar", MidiDeviceInfo.TYPE_BLUETOOTH)
        listener!!.onDeviceAdded(attached.last())
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(usb.temporarilyUsingBluetooth.value)
        attached += usbDevice(4, "TinyUSB MIDI")
        listener!!.onDeviceAdded(attached.last())
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(usb.temporarilyUsingBluetooth.value)
        // The switch back reopens device 2; the newly attached device 4 is not opened.
        assertEquals(listOf(2, 2), opened)
    }
}
