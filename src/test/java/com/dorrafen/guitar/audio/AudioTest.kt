/*
 * Exercises the sound-font store, the audio engine and the app-wide audio session. The FluidSynth
 * backend's log lines serve as the record of what was played. Every import copies the bundled
 * D15_Guitar asset, so imported fonts share its programs and only the naming rules differ.
 * Playback results appear asynchronously, so tests poll the log with a timeout and use fixed
 * sleeps only to show that a note did not sound.
 */
package com.dorrafen.guitar.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dorrafen.guitar.midi.D15PaletteFrame
import com.dorrafen.guitar.midi.HardwarePlayStyle
import com.dorrafen.guitar.midi.HardwareRhythmPattern
import com.dorrafen.guitar.midi.frame
import java.io.ByteArrayInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AudioTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Shadow of the real AudioManager, used to inspect and answer focus requests and to add or
     * remove output devices.
     */
    private val audio = shadowOf(context.getSystemService(AudioManager::class.java))

    /**
     * Assertions match exact lines from this log, such as "noteOn 0 60 90" after noteOn(60, 90).
     */
    private fun synthLog() = ShadowLog.getLogsForTag("FluidSynthBackend").map { it.msg }

    /**
     * Polls every 10 ms and fails with an IllegalStateException naming what is awaited after 5
     * seconds, so a stalled backend fails the test instead of hanging it.
     */
    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    private fun importAs(name: String, displayName: String? = null): String? {
        val uri = Uri.parse("content://test.documents/tree/$name")
        val bytes = context.assets.open("soundfonts/D15_Guitar.sf2").use { it.readBytes() }
        shadowOf(context.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        // The provider's display name, when given, is the name the import sees.
        if (displayName != null) shadowOf(context.contentResolver).setCursor(uri, object : BaseCursor() {
            // Every column lookup gives index 0 and every string read gives displayName, so the
            // import's name query sees that name whichever column it asks for.
            override fun getColumnIndex(columnName: String) = 0
            override fun moveToFirst() = true
            override fun getString(columnIndex: Int) = displayName
            override fun close() {}
        })
        return SoundFonts.importFrom(context, uri)
    }

    @Test
    fun soundFontsAreImportedListedAndDeleted() {
        assertEquals(128, SoundFonts.programs(context, "GeneralUser_GS_v1.471").size)
        assertTrue(SoundFonts.resolvePath(context, "D15_Guitar")!!.endsWith(".sf2"))
        assertEquals("My_Font", importAs("My_Font.sf2"))
        // The name clashes with the bundled D15_Guitar, so the import is stored as D15_Guitar-1.
        assertEquals("D15_Guitar-1", importAs("D15_Guitar.sf2"))
        // A name not ending in .sf2 is refused. In the Nylon case below, the display name supplies
        // the extension.
        assertNull(importAs("notes.txt"))
        val imported = SoundFonts.available(context).filterNot { it.isBundled || it.isSonivox }
        assertEquals(listOf("D15_Guitar-1", "My_Font"), imported.map { it.fileName })
        // Program numbers come from the file's contents (the D15_Guitar asset), not from its name;
        // labels read "number · name".
        assertEquals(listOf(0, 1, 5, 17, 18), SoundFonts.programs(context, "My_Font").map { it.first })
        assertEquals("18 · Filtered Gtr", SoundFonts.programs(context, "My_Font").last().second)

        // A bundled font's name is refused by deleteImported, which returns false; deleting an
        // import removes it from every lookup.
        assertFalse(SoundFonts.deleteImported(context, "D15_Guitar"))
        assertTrue(SoundFonts.deleteImported(context, "My_Font"))
        assertFalse(SoundFonts.isImported(context, "My_Font"))
        assertNull(SoundFonts.resolvePath(context, "My_Font"))
        assertTrue(SoundFonts.programs(context, "My_Font").isEmpty())
        // A provider naming the file with its folder: the font is stored under its own name.
        assertEquals("Nylon", importAs("nylon", "Downloads/Nylon.sf2"))
        assertTrue(SoundFonts.isImported(context, "Nylon"))
    }

    @Test
    fun audioEnginePlaysThroughTheLoadedBackend() {
        val engine = AudioEngine(context)
        engine.setSource("D15_Guitar", 18)
        engine.start()
        // Readiness is polled because it can follow start later; the log then records program 18.
        await("backend") { engine.ready }
        assertTrue("program 0 0 18" in synthLog())
        engine.noteOn(60, 90)
        assertTrue("noteOn 0 60 90" in synthLog())
        // Capo 2 on C: a strum plays the lowest sounding string first, velocity 110 down.
        engine.playSongChord(listOf(null, 48, 52, 55, 60, 64), 2, HardwareRhythmPattern.STANDARD,
            HardwarePlayStyle.STRUM, 0.5, 4, 120)
        // Six strings from low to high, with the first muted; capo 2 turns 48 into 50 and 64 into
        // 66. Waiting for 66 and then finding 50 shows the chord sounded, and the open 48 never
        // sounds.
        await("strum") { "noteOn 0 66 110" in synthLog() }
        assertTrue("noteOn 0 50 110" in synthLog())
        assertFalse(synthLog().any { it.startsWith("noteOn 0 48 ") })

        // A source without the program keeps the old one playing.
        engine.setSource("D15_Guitar", 25)
        await("switch") { engine.soundFontSwitchStatus.value == "吉他音色切换失败，继续使用原音色" }
        // The failed switch leaves the engine ready on program 18.
        assertTrue(engine.ready)
        engine.stop()
        assertFalse(engine.ready)

        val fresh = AudioEngine(context)
        fresh.setSource("D15_Guitar", 25)
        fresh.start()
        // A fresh engine whose source lacks the program never becomes ready and reports the reason
        // instead.
        await("failure") { fresh.sourceUnavailableReason != null }
        assertEquals("所选音源缺少当前吉他音色", fresh.sourceUnavailableReason)
        assertFalse(fresh.ready)
    }

    @Test
    fun focusLossStopsThePaletteUntilFocusReturns() {
        val palette = D15BoardPalette(context, { true }, {}, {})
        // D15HardwareController hands the session events to its palette.
        val coordinator = AppAudioSessionCoordinator.get(context)
        // Without this registration, focus changes would not reach the palette.
        coordinator.register(object : AppAudioSessionClient {
            override fun onAudioSessionEvent(event: AppAudioSessionEvent) = palette.onAudioEvent(event)
        })
        // Board palette frame: note on 60, bank 64 program 18 (D15_Guitar bank 0).
        palette.receive(D15PaletteFrame.parse(frame(0x38, listOf(1, 64, 0, 18, 60, 100)))!!)
        // The palette status then shows the program's name, the same "Filtered Gtr" that the
        // program list gives for 18.
        await("palette voice") { "noteOn 0 60 100" in synthLog() }
        assertEquals("Filtered Gtr", palette.status.value)
        // That note requested audio focus; the request and its listener are kept so the test can
        // simulate loss and gain.
        val focus = audio.lastAudioFocusRequest

        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        // On loss, the palette abandons the same request it made.
        assertEquals(focus.audioFocusRequest, audio.lastAbandonedAudioFocusRequest)
        palette.note(62, 100)
        // A missing note cannot be awaited, so a fixed 100 ms wait gives any stray note time to
        // reach the log.
        Thread.sleep(100)
        assertFalse("noteOn 0 62 100" in synthLog())

        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        palette.note(62, 100)
        await("voice after focus gain") { "noteOn 0 62 100" in synthLog() }

        // Refused focus: nothing plays.
        palette.resetPlayer()
        // After resetPlayer, the next note's focus request is refused by the shadow, and that note
        // must never reach the log.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        palette.note(64, 100)
        Thread.sleep(100)
        assertFalse(synthLog().any { it.startsWith("noteOn 0 64") })
    }

    @Test
    fun outputRouteChangesReachClients() {
        val events = mutableListOf<AppAudioSessionEvent>()
        AppAudioSessionCoordinator.get(context).register(object : AppAudioSessionClient {
            override fun onAudioSessionEvent(event: AppAudioSessionEvent) { events += event }
        })
        val headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()
        audio.addOutputDevice(headset, true)
        // Route callbacks arrive on the main looper, so it is idled before asserting.
        shadowOf(Looper.getMainLooper()).idle()
        // Exactly one event is recorded: registering emitted nothing, and the event lists the
        // added type with no removals.
        assertEquals(listOf(AppAudioSessionEvent.OutputRouteChanged(setOf(AudioDeviceInfo.TYPE_WIRED_HEADSET), emptySet())), events)
        audio.removeOutputDevice(headset, true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AppAudioSessionEvent.OutputRouteChanged(emptySet(), setOf(AudioDeviceInfo.TYPE_WIRED_HEADSET)), events.last())
    }
}
