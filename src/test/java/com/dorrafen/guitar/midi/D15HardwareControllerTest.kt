/*
 * Runs the hardware controller under Robolectric with real BLE and USB managers but no guitar
 * attached. Output is observed through the replaceable command and SysEx handlers and the chord
 * key callbacks. Tests cover settings queued offline and sent once the link is authorized, state
 * updates from incoming control changes, and custom chord slots that survive a new controller
 * instance. They also cover selecting, importing and deleting sound fonts.
 */
package com.dorrafen.guitar.midi

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.dorrafen.guitar.ble.BLEGuitarManager
import com.dorrafen.guitar.usb.USBMIDIManager
import java.io.ByteArrayInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class D15HardwareControllerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private fun controller() = D15HardwareController(context, BLEGuitarManager(context), USBMIDIManager(context))

    @Test
    fun settingsWaitOfflineAndGuitarReportsUpdateTheState() {
        val hw = controller()
        val sent = mutableListOf<D15HardwareCommand>()
        val keys = mutableListOf<Int>()
        hw.sendCommandHandler = { sent += it }
        hw.onChordDetected = { keys += it }
        hw.onChordReleased = { keys += -it }
        // The two BPM commands collapse into one pending entry holding the later value, so the
        // count is 2, not 3. The state shows 120 at once.
        hw.send(D15HardwareCommand.SetBPM(150))
        hw.send(D15HardwareCommand.SetBPM(120))
        hw.send(D15HardwareCommand.SetChordBank(ChordBank.G_MAJOR))
        assertEquals(120, hw.state.value.bpm)
        assertEquals(OfflineHardwareConfigStatus(hasPendingChanges = true, pendingCount = 2), hw.offlineConfigStatus.value)
        // Without authorization the flush sends nothing, and the next flush shows the queue was
        // kept.
        hw.sendPendingOfflineConfigToHardware()
        assertTrue(sent.isEmpty())  // not before the guitar is authorized
        hw.setConnectionAuthorized(true)
        hw.sendPendingOfflineConfigToHardware()
        assertEquals(listOf(D15HardwareCommand.SetBPM(120), D15HardwareCommand.SetChordBank(ChordBank.G_MAJOR)), sent)
        assertFalse(hw.offlineConfigStatus.value.hasPendingChanges)

        // The guitar reports on channel 16 only.
        hw.handleMIDI(0xB0, 44, ChordBank.C_MAJOR.ccValue)
        assertEquals(ChordBank.G_MAJOR, hw.state.value.chordBank)
        // Controller 47 reports the pressed key's index: 3 in the G major bank is F#dim.
        hw.handleMIDI(0xBF, 47, 3)
        assertEquals("F#dim", hw.state.value.currentChordName)
        hw.handleMIDI(0xBF, 44, ChordBank.C_MAJOR.ccValue)
        hw.handleMIDI(0xBF, 47, 5)
        // A repeated press of the same key reports once, and value 127 releases it, recorded as -5
        // in `keys`. The name stays Am after the release.
        hw.handleMIDI(0xBF, 47, 5)
        hw.handleMIDI(0xBF, 47, 127)
        assertEquals("Am", hw.state.value.currentChordName)
        assertEquals(listOf(3, 5, -5), keys)
        // BPM arrives as a high part and then a low part: 1×128 + 22 = 150.
        hw.handleMIDI(0xBF, 48, 1)
        hw.handleMIDI(0xBF, 43, 22)
        assertEquals(150, hw.state.value.bpm)
    }

    @Test
    fun customChordSlotsAreEditedKeptAndNeedAGuitarToSync() {
        val hw = controller()
        hw.copyChordBankToCustomSlots(ChordBank.G_MAJOR)
        val changed = D15ChordLibrary.preset(70, listOf(43, 47, 50, 55, 59, 59))
        hw.setCustomChordSlot(7, changed)
        // Index 8 is past the eight slots and changes nothing, as the expected list shows.
        hw.setCustomChordSlot(8, changed)
        assertEquals("自定义组已修改，未同步", hw.state.value.customChordSyncText)
        val expected = D15ChordLibrary.slotsFrom(ChordBank.G_MAJOR).dropLast(1) + changed
        assertEquals(expected, hw.state.value.customChordSlots)
        // A new controller reads the same slots, so edits are stored beyond this instance.
        assertEquals(expected, controller().state.value.customChordSlots)

        val sysEx = mutableListOf<ByteArray>()
        hw.sendSysExHandler = { sysEx += it }
        hw.setConnectionAuthorized(true)
        // Authorization alone is not enough. With no BLE or USB link the sync refuses with a
        // message and sends no SysEx.
        hw.syncCustomChordBankToHardware()
        assertEquals("请先连接吉他", hw.state.value.customChordSyncText)
        assertTrue(sysEx.isEmpty())
    }

    @Test
    fun soundFontsAreSelectedImportedAndDeleted() {
        val hw = controller()
        assertEquals("D15_Guitar" to 18, hw.state.value.let { it.selectedSoundFontName to it.selectedGuitarProgram })
        // Program 25 is refused while the default font is active. After switching to GeneralUser
        // it becomes the selected program.
        hw.selectGuitarProgram(25)  // not in this font
        assertEquals(18, hw.state.value.selectedGuitarProgram)
        hw.selectSoundFont("GeneralUser_GS_v1.471")
        assertEquals(25, hw.state.value.selectedGuitarProgram)

        val uri = Uri.parse("content://test.documents/tree/My_Font.sf2")
        val bytes = context.assets.open("soundfonts/D15_Guitar.sf2").use { it.readBytes() }
        // The import reads a copy of the bundled font through a registered content URI, so it
        // offers the same programs under the name from the last path segment.
        shadowOf(context.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        hw.importSoundFont(uri)
        // Program 25 is missing there and the font has no default of its own: its first program.
        assertEquals("My_Font" to 0, hw.state.value.let { it.selectedSoundFontName to it.selectedGuitarProgram })
        // The pending text shows the font name with its underscores turned into spaces.
        assertEquals("My Font", hw.pendingCommandText.value)
        hw.selectAccompanimentSoundFont("My_Font")
        hw.selectAccompanimentProgram(5)
        assertEquals(5, hw.state.value.accompanimentMelodyProgram)

        // Deleting the font in use falls back on both sides: accompaniment returns to GeneralUser
        // with no program, and the guitar returns to D15_Guitar with program 18.
        hw.deleteImportedSoundFont("My_Font")
        assertEquals("GeneralUser_GS_v1.471", hw.state.value.accompanimentSoundFontName)
        assertEquals(null, hw.state.value.accompanimentMelodyProgram)
        assertEquals("D15_Guitar" to 18, hw.state.value.let { it.selectedSoundFontName to it.selectedGuitarProgram })
        assertFalse(hw.availableSoundFonts.value.any { it.fileName == "My_Font" })
        hw.cleanup()
    }
}
