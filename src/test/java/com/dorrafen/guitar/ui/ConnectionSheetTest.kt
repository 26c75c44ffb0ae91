package com.dorrafen.guitar.ui

import android.app.Application
import android.content.Context
import android.media.midi.IMidiDeviceOpenCallback
import android.media.midi.IMidiManager
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiManager
import android.os.Bundle
import android.os.IBinder
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.test.core.app.ApplicationProvider
import com.dorrafen.guitar.identity.D15IdentitySession
import com.dorrafen.guitar.standin.StandInGuitar
import com.dorrafen.guitar.ui.ComposeTestSupport.click
import com.dorrafen.guitar.ui.ComposeTestSupport.find
import com.dorrafen.guitar.ui.ComposeTestSupport.node
import com.dorrafen.guitar.ui.pages.BLEDeviceSheet
import com.dorrafen.guitar.ui.pages.ConnectionSheetState
import com.dorrafen.guitar.ui.pages.ConnectionSheetState.Phase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl

@RunWith(RobolectricTestRunner::class)
class ConnectionSheetTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Each call builds a fresh activity, so tests do not share UI.
     */
    private fun show(content: @Composable () -> Unit) {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { D15GuitarTheme { content() } }
    }

    @Test
    fun theSheetListsAScannedGuitarAndConnectingItCallsTheManager() {
        val guitar = StandInGuitar.attach(app)
        val vm = AppViewModel(app)
        show { BLEDeviceSheet(vm) {} }
        // Clicking the scanned guitar's row must connect it and show the Bluetooth connected text.
        click(guitar.name)
        assertEquals(guitar.address, vm.bleManager.connectedDeviceAddress.value)
        node("Connected over Bluetooth")
    }

    @Test
    fun theRouteSwitchResumesAPausedUSBGuitar() {
        // A USB guitar is attached; its open is never answered, so it stays available, not connected.
        val usb = MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, 1, 1, 1, arrayOf("in"), arrayOf("out"),
            Bundle().apply { putString(MidiDeviceInfo.PROPERTY_NAME, "D15 Guitar") }, false, MidiDeviceInfo.PROTOCOL_UNKNOWN)
        // The app's MIDI service is swapped for a MidiManager over a stub that lists only the USB
        // device and ignores every open request.
        Shadow.extract<ShadowContextImpl>(app.baseContext).setSystemService(Context.MIDI_SERVICE, MidiManager(object : IMidiManager.Default() {
            override fun getDevices() = arrayOf(usb)
            override fun openDevice(token: IBinder?, info: MidiDeviceInfo, callback: IMidiDeviceOpenCallback) {}
        }))
        val vm = AppViewModel(app)
        // Switching to Bluetooth while USB is present is what makes the sheet show the resume
        // hint.
        vm.useBluetoothTransport()
        show { BLEDeviceSheet(vm) {} }
        node("USB resumes when you switch back to it.")
        click("USB")
        // Choosing USB ends the temporary Bluetooth use, and the hint disappears with it.
        assertFalse(vm.usbMIDIManager.temporarilyUsingBluetooth.value)
        assertNull(find("USB resumes when you switch back to it."))
    }

    @Test
    fun theIssueSheetRetriesAndSwitchesToBluetooth() {
        val vm = AppViewModel(app)
        show { ConnectionIssue(vm) }
        // This puts identity into the USB-unavailable state the issue sheet reacts to.
        vm.identity.waitingForTransport("USB")
        vm.identity.transportUnavailable("no MIDI")
        click("Try again")
        // Try again restarts the check, and the sheet leaves the failure view.
        assertTrue(vm.identity.state.value.checking)
        assertNull(find("Try again"))
        // The failure is raised again to reach the second button.
        vm.identity.transportUnavailable("no MIDI")
        click("Use Bluetooth")
        assertTrue(vm.usbMIDIManager.temporarilyUsingBluetooth.value)
        // Switching to Bluetooth also drops the USB transport from identity.
        assertNull(vm.identity.state.value.transport)
        assertNull(find("Use Bluetooth"))
    }

    @Test
    fun thePhaseFollowsTheLiveTransportAndItsIdentity() {
        // The fourth flag is always false here, so only the two links, connecting and identity
        // vary.
        fun phase(usb: Boolean = false, ble: Boolean = false, connecting: Boolean = false, identity: D15IdentitySession.State = D15IdentitySession.State()) =
            ConnectionSheetState.from(usb, ble, connecting, false, identity).phase
        val checking = D15IdentitySession.State(transport = "BLE", checking = true)
        // With nothing set the phase is DISCONNECTED, and the connecting flag alone gives
        // CONNECTING.
        assertEquals(Phase.DISCONNECTED, phase())
        assertEquals(Phase.CONNECTING, phase(connecting = true))
        // The MIDI side of a BLE link is not open yet; and an identity of another transport does not count.
        assertEquals(Phase.CONNECTING, phase(ble = true, connecting = true, identity = checking))
        assertEquals(Phase.CONNECTING, phase(usb = true, ble = true, identity = checking))
        // With BLE up and a BLE identity still checking, the phase is CHECKING_FIRMWARE.
        assertEquals(Phase.CHECKING_FIRMWARE, phase(ble = true, identity = checking))
        // Once the check ends, allowed gives COMPATIBLE, and allowed plus verified gives VERIFIED.
        assertEquals(Phase.COMPATIBLE, phase(ble = true, identity = checking.copy(checking = false, allowed = true)))
        assertEquals(Phase.VERIFIED, phase(ble = true, identity = checking.copy(checking = false, allowed = true, verified = true)))
        // A check that ended without allowing the device is FAILED.
        assertEquals(Phase.FAILED, phase(ble = true, identity = checking.copy(checking = false)))
    }
}
