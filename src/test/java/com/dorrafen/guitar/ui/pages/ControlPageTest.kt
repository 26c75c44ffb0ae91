package com.dorrafen.guitar.ui.pages

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.test.core.app.ApplicationProvider
import com.dorrafen.guitar.MainActivity
import com.dorrafen.guitar.midi.ChordBank
import com.dorrafen.guitar.midi.D15BoardSettings
import com.dorrafen.guitar.midi.D15ChordLibrary
import com.dorrafen.guitar.midi.D15HardwareCommand
import com.dorrafen.guitar.midi.D15VolumeValues
import com.dorrafen.guitar.midi.HardwarePlayMode
import com.dorrafen.guitar.midi.HardwarePlayStyle
import com.dorrafen.guitar.midi.HardwareRhythmPattern
import com.dorrafen.guitar.standin.StandInGuitar
import com.dorrafen.guitar.ui.AppViewModel
import com.dorrafen.guitar.ui.ComposeTestSupport.click
import com.dorrafen.guitar.ui.ComposeTestSupport.find
import com.dorrafen.guitar.ui.ComposeTestSupport.node
import com.dorrafen.guitar.ui.D15GuitarTheme
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ControlPageTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val guitar = StandInGuitar.attach(app)
    private val viewModel = AppViewModel(app)

    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /** The page on a guitar that is connected and allowed (legacy hardware 3). */
    private fun open() {
        viewModel.bleManager.connect(guitar.address)
        settle()
        // Fails early if the connection did not end allowed, so a later failure points at the page
        // rather than at the handshake.
        assertTrue(viewModel.identity.state.value.allowed)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { D15GuitarTheme { ControlPage(viewModel) } }
        settle()
    }

    @Test
    fun playStyleTempoCapoModeAndRhythmReachTheGuitar() {
        open()
        click(HardwarePlayStyle.STRUM.displayName)
        // The BPM slider is set through its SetProgress semantics action rather than a drag; 120
        // is the bpm the final assertion expects.
        node("BPM").config[SemanticsActions.SetProgress].action!!.invoke(120f)
        click("+")
        click(HardwarePlayMode.MANUAL.displayName)
        click(HardwareRhythmPattern.entries[1].displayName)
        settle()
        // The expected order is style, bpm, capo, mode, rhythm: STRUM as 1, the slider's 120, one
        // "+" step giving capo 1, MANUAL as 1 and the second rhythm entry as 1.
        assertEquals(listOf(1, 120, 1, 1, 1), listOf(guitar.style, guitar.bpm, guitar.capo, guitar.mode, guitar.rhythm))
    }

    @Test
    fun theAutoReconnectSwitchIsStoredForTheNextStartAndReconnectsWhenOn() {
        open()
        // After this single flip and a disconnect, a freshly started MainActivity must leave the
        // guitar unconnected.
        click("自动连接上次蓝牙设备开关")
        viewModel.bleManager.disconnect()
        val restart = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        assertFalse(guitar.isConnected)
        // The restarted activity is torn down before the switch is flipped back, and the second
        // flip alone must bring the connection back.
        restart.pause().stop().destroy()
        click("自动连接上次蓝牙设备开关")
        settle()
        assertTrue(guitar.isConnected)
    }

    @Test
    fun aCustomChordSyncEndsWhenTheGuitarIsNoLongerAllowed() {
        open()
        // The transfer is started but never answered, so the flag stays set until authorization is
        // withdrawn.
        viewModel.hardware.syncCustomChordBankToHardware()
        assertTrue(viewModel.hardware.state.value.isCustomChordTransferInProgress)
        viewModel.hardware.setConnectionAuthorized(false)
        settle()
        assertFalse(viewModel.hardware.state.value.isCustomChordTransferInProgress)
    }

    @Test
    fun resetWaitsForTheConfirmation() {
        open()
        // Capo 5 is sent directly so that a cancelled reset can be told apart from an applied one.
        viewModel.hardware.send(D15HardwareCommand.SetCapo(5))
        click("恢复默认设置")
        click("取消")
        settle()
        assertEquals(5, guitar.capo)
        click("恢复默认设置")
        click("恢复")
        settle()
        // After confirming, style, bpm, capo and mode read 0, 75, 0 and 0, and the confirmation
        // title is no longer found.
        assertEquals(listOf(0, 75, 0, 0), listOf(guitar.style, guitar.bpm, guitar.capo, guitar.mode))
        assertNull(find("恢复默认设置？"))
    }

    @Test
    fun aCopiedBankIsEditedPerSlotAndSavedToTheGuitar() {
        open()
        click("← 复制 G 调")
        val gMajor = D15ChordLibrary.slotsFrom(ChordBank.G_MAJOR)
        assertEquals(gMajor, viewModel.hardware.state.value.customChordSlots)
        // A slot label joins the key name and the chord name with a line break, so the first slot
        // shows the copied G-major chord under its key.
        click("1键\n${gMajor[0].name}")
        val chosen = D15ChordLibrary.presets[1]
        click(chosen.name)
        // Only slot 1 changes; every other slot keeps the copied bank.
        assertEquals(listOf(chosen) + gMajor.drop(1), viewModel.hardware.state.value.customChordSlots)
        node("1键\n${chosen.name}")
        click("保存到硬件")
        settle()
        // node() acts as the assertion here: the saved message must be on screen once the save has
        // settled.
        node("自定义组已保存到吉他")
    }

    @Test
    fun choosingASoundFontSelectsItWithAProgramItHas() {
        open()
        val hardware = viewModel.hardware
        val fonts = hardware.availableSoundFonts.value
        // Builds a font's on-screen label from its file name: the display name followed by the
        // source title in full-width parentheses.
        val label = { name: String -> fonts.first { it.fileName == name }.let { "${it.displayName}（${it.sourceTitle}）" } }
        // Picks a font that is neither the current one nor a Sonivox one, so the selection has to
        // actually change.
        val other = fonts.first { it.fileName != hardware.state.value.selectedSoundFontName && !it.isSonivox }
        // The first click opens the choice from the current font's label, and the second chooses
        // the other font.
        click(label(hardware.state.value.selectedSoundFontName))
        click(label(other.fileName))
        assertEquals(other.fileName, hardware.state.value.selectedSoundFontName)
        // After the switch, the selected program must be one of the options the new font offers.
        assertTrue(hardware.guitarProgramOptions.any { it.first == hardware.state.value.selectedGuitarProgram })
    }

    /**
     * The board settings show only for identity-verified hardware 4, which no test can produce
     * with the real root key; the page's own actions are driven here against the board settings.
     */
    @Test
    fun volumeStepAndEqAreReadAndSavedThroughThePageActions() {
        val sent = mutableListOf<ByteArray>()
        var now = 0L
        var sequence = 0
        // Sent frames are captured in order, time comes from now, and each sequence number is one
        // more than the last.
        val board = D15BoardSettings({ sent += it }, { now }, { ++sequence })
        // The guitar's answer: the request echoed with reply command and status, checksum renewed.
        fun answer(status: Int) {
            // Bytes are widened to 0..255 so that the checksum sums unsigned values.
            val reply = sent.last().map { it.toInt() and 0xFF }.toMutableList()
            reply[5] += 1; reply[6] = status
            // Sums from index 1 up to, but not including, the last three bytes.
            val sum = reply.subList(1, reply.size - 3).sum()
            // Stores the sum as a seven-bit low part and then the remaining high part: a sum of
            // 300 becomes 44 and 2.
            reply[reply.size - 3] = sum and 0x7F; reply[reply.size - 2] = sum shr 7
            // receive must accept the rebuilt frame, so a malformed answer fails here rather than
            // at a later state check.
            assertTrue(board.receive(reply.map(Int::toByte).toByteArray()))
        }
        // The board is marked connected before any action is asked to send.
        board.connection(true)

        // Each action is invoked and then answered at once; the read gets status 0 and the save
        // below gets status 1, after which step 2 and the saved message must be present.
        ReadSessionAction(board.volume)(); answer(0)
        board.selectVolume(2)
        SaveSessionAction(board.volume)(); answer(1)
        assertEquals(D15VolumeValues(2), board.volume.state.value.values)
        assertEquals("已保存到吉他，重启仍保留", board.volume.state.value.status)
        ResetVolumeAction(board)()
        // Resetting must bring the step to 3, not the 2 that was saved.
        assertEquals(3, board.volume.state.value.values.step)

        GuitarEqReadAction(board.eq)(); answer(0)
        val before = board.eq.state.value.values
        editBand(board, 1) { it.copy(gain = 30) }
        // Setting band 7 to gain 0 must leave the read values untouched: the check below expects
        // only band 1 to differ.
        editBand(board, 7) { it.copy(gain = 0) }
        assertEquals(before.copy(bands = before.bands.toMutableList().also { it[1] = it[1].copy(gain = 30) }), board.eq.state.value.values)
        // Advancing the clock by 180 and ticking makes the board send its pending frame, which is
        // answered before the save starts.
        now += 180; board.tick(); answer(0)
        GuitarEqSaveAction(board.eq)()
        // The save frame must carry 2 at byte 6, the same byte answer() overwrites with the
        // status.
        assertEquals(2, sent.last()[6].toInt())
        answer(1)
        assertEquals(30, board.eq.state.value.values.bands[1].gain)
        // After status 1 the edits are kept, and neither dirty nor saving remains set.
        assertTrue(!board.eq.state.value.dirty && !board.eq.state.value.saving)
    }
}
