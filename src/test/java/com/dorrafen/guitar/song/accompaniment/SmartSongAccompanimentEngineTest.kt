package com.dorrafen.guitar.song.accompaniment

import android.content.Context
import android.media.AudioManager
import androidx.test.core.app.ApplicationProvider
import com.dorrafen.guitar.song.ChordEvent
import com.dorrafen.guitar.song.Song
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Drives the engine over the real graph, scheduler and SoundFont loader. The backend is the build's
 * FluidSynthBackend, which logs each MIDI message it receives; the tests read those lines.
 */
@RunWith(RobolectricTestRunner::class)
class SmartSongAccompanimentEngineTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var engine: SmartSongAccompanimentEngine

    @Before
    fun setUp() {
        // An imported font: bank 0 programs 0 (melody) and 25 (guitar), bank 128 program 0 (drums).
        val dir = File(context.filesDir, "ImportedSoundFonts").apply { mkdirs() }
        // Each pair is (bank, program), so the font answers hasPreset for exactly these three
        // presets; the file name is what FONT refers to in prepare.
        File(dir, "$FONT.sf2").writeBytes(soundFont(listOf(0 to 0, 0 to 25, 128 to 0)))
        // Cleared before construction, so log lines from an earlier engine or test can't satisfy
        // awaitLog.
        ShadowLog.clear()
        engine = SmartSongAccompanimentEngine(context)
    }

    @After
    fun tearDown() = engine.shutdown()

    @Test
    fun preparesAccompanimentFromDescriptorAndAssets() {
        val repository = SmartSongAccompanimentRepository.fromIndexJson(
            """{"format":"d15.accompaniment-index.v1","entries":[
               {"chartId":"c1","asset":"c1","melody":true,"drums":true,"metronome":true}]}""",
        ) { name -> if (name == "c1") document(guitar = true) else null }
        // Any other load result makes the cast throw, which fails the test.
        val bundle = (repository.load("c1") as SmartSongAccompanimentLoadResult.Available).bundle

        engine.prepare(song(bundle.document), FONT, 25, FONT, null)
        assertTrue(engine.isAvailable)
        // Matches the three flags that the index entry sets to true.
        assertEquals(SmartSongTrackAvailability(true, true, true), engine.availableTracks.value)
        assertTrue(engine.sourceGuitarAvailability.value)
        assertEquals(SmartSongGuitarArrangementMode.SOURCE_NOTATION, engine.guitarArrangement.value)
        assertTrue(engine.usesSourceGuitar && engine.ownsAutomaticPlaybackTransport)
        // An empty map means no track reported a missing font or program.
        assertEquals(emptyMap<SmartSongMixTrack, String>(), engine.sourceState.value.unavailableReasons)
        // The graph loads both fonts and sets each track's program.
        assertTrue(awaitLog("program 1 0 0") && awaitLog("program 2 0 25"))

        // A guitar font without the program and a missing accompaniment font are reported per track.
        engine.prepare(song(bundle.document), FONT, 30, "Missing", null)
        // Program 30 is not in the font and "Missing" names no file, so every mix track gets a
        // reason.
        assertEquals(SmartSongMixTrack.entries.toSet(), engine.sourceState.value.unavailableReasons.keys)
    }

    @Test
    fun automaticPlaybackSchedulesNotesOnTheBackend() {
        // A concurrent list, because the callback may fire off the test thread while the test
        // reads it.
        val chords = java.util.concurrent.CopyOnWriteArrayList<ChordEvent>()
        engine.onAutomaticGuitarChord = { chord, _ -> chords += chord }
        engine.prepare(song(decode(document(guitar = false))), FONT, 25, FONT, null)
        assertFalse(engine.usesSourceGuitar)
        // At 120 bpm one beat lasts 0.5 s, starting from timeline beat 0.
        engine.start(120, 0.0)
        // Melody at volume 0.65, drums at 0.45 and the beat-1 click at 0.4 of their velocities.
        assertTrue(awaitLog("noteOn 1 60 65"))
        assertTrue(awaitLog("noteOn 9 36 45"))
        assertTrue(awaitLog("noteOn 9 77 31"))
        assertTrue(engine.isTransportRunning)
        // Without source guitar the chord goes to the callback instead of the backend.
        assertTrue(await { chords.map { it.id } == listOf("c0") })
        // Channel 2 is where the source guitar plays, as "program 2 0 25" shows.
        assertFalse(synthLog().any { it.startsWith("noteOn 2 ") })
    }

    @Test
    fun followPlaybackHoldsAndStops() {
        val chords = java.util.concurrent.CopyOnWriteArrayList<ChordEvent>()
        engine.onAutomaticGuitarChord = { chord, _ -> chords += chord }
        engine.prepare(song(decode(document(guitar = false))), FONT, 25, FONT, null)
        // Uses the same 120 bpm, so the melody note on beat 1 is due 0.5 s after beat 0.
        engine.startOrContinueFollowing(120, 0.0, 2.0)
        assertTrue(awaitLog("noteOn 1 60 65"))
        engine.holdAtFollowBoundary(0.5)
        assertFalse(engine.isTransportRunning)
        // The hold freezes the timeline at the boundary that was passed in.
        assertEquals(0.5, engine.currentTimelineBeat()!!, 1e-9)
        // The note on beat 1 (0.5 s away) is cancelled by the hold; FOLLOW never plays chords.
        Thread.sleep(800)
        assertFalse("noteOn 1 62 65" in synthLog())
        assertTrue(chords.isEmpty())
        engine.stop()
        // Controller 123 is MIDI All Notes Off, sent on the melody channel when playback stops.
        assertTrue("cc 1 123 0" in synthLog())
    }

    @Test
    fun tempoAndCapoChangeMoveTheNotes() {
        engine.prepare(song(decode(document(guitar = false))), FONT, 25, FONT, null)
        // Melody notes 60, 62, 64 and 65 become 62, 64, 66 and 67.
        engine.setRelativeCapo(2)
        val before = System.nanoTime()
        // 180 bpm is 3 beats per second.
        engine.start(180, 0.0)
        // Capo shifts the melody; drums stay on their key.
        assertTrue(awaitLog("noteOn 1 62 65"))
        assertTrue(awaitLog("noteOn 9 36 45"))
        val slowed = System.nanoTime()
        engine.setBpm(40)
        Thread.sleep(300)
        val beat = engine.currentTimelineBeat()!!
        val read = System.nanoTime()
        // At most 3 beats/s until setBpm, then 2/3 beat/s; the rest of the run is rescheduled.
        assertTrue(beat <= (slowed - before) * 3e-9 + (read - slowed) * (40 / 60.0) * 1e-9 + 1e-6)
        // 64 is the beat-1 note (62 + 2), which must still arrive at the slower tempo within the 3
        // s wait.
        assertTrue(awaitLog("noteOn 1 64 65"))
    }

    @Test
    fun pitchCorrectionShiftsOnlySourceGuitar() {
        engine.prepare(song(decode(document(guitar = true))), FONT, 25, FONT, null)
        engine.setGuitarPitchCorrection(-3)
        engine.setRelativeCapo(1)
        engine.start(120, 0.0)
        // The source guitar note 52, shifted by the correction -3 and the capo +1, gives 50.
        assertTrue(awaitLog("noteOn 2 50 90"))
        // The melody gets only the capo: 60 + 1 = 61.
        assertTrue(awaitLog("noteOn 1 61 65"))
    }

    @Test
    fun trackMixAndArrangementAreSavedAndRestored() {
        engine.setTrackVolume(SmartSongMixTrack.MELODY, 0.5f)
        engine.setTrackEnabled(SmartSongMixTrack.DRUMS, false)
        engine.setGuitarArrangement(SmartSongGuitarArrangementMode.CUSTOM_RHYTHM)
        engine.setGuitarExpression(SmartSongGuitarExpressionMode.NATURAL)
        // Everything is set before any prepare; the engine built next on the same context must
        // read it back.
        engine.shutdown()

        engine = SmartSongAccompanimentEngine(context)
        var guitarMix: Pair<Boolean, Float>? = null
        engine.onGuitarMixChange = { enabled, volume -> guitarMix = enabled to volume }
        assertEquals(0.5f, engine.mixState.value.melodyVolume)
        assertFalse(engine.mixState.value.drumsEnabled)
        assertEquals(SmartSongGuitarExpressionMode.NATURAL, engine.guitarExpression.value)
        engine.prepare(song(decode(document(guitar = true))), FONT, 25, FONT, null)
        assertEquals(SmartSongGuitarArrangementMode.CUSTOM_RHYTHM, engine.guitarArrangement.value)
        // With custom rhythm the hardware guitar plays, so it is handed the guitar mix.
        assertEquals(true to 1f, guitarMix)
        engine.start(120, 0.0)
        // Melody velocity 100 at the saved volume 0.5 gives 50.
        assertTrue(awaitLog("noteOn 1 60 50"))
        // The click still plays, while drums (key 36) are disabled and channel 2 stays silent
        // because the hardware guitar plays.
        assertTrue(awaitLog("noteOn 9 77 31"))
        assertFalse(synthLog().any { it.startsWith("noteOn 9 36 ") || it.startsWith("noteOn 2 ") })
    }

    @Test
    fun recoversAfterTransientAudioFocusLoss() {
        engine.prepare(song(decode(document(guitar = false))), FONT, 25, FONT, null)
        engine.start(120, 0.0)
        assertTrue(awaitLog("noteOn 1 60 65"))
        Thread.sleep(20)
        // The focus request the engine made when it started; its listener is driven by hand below.
        val focus = shadowOf(context.getSystemService(AudioManager::class.java)).lastAudioFocusRequest
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertFalse(engine.isTransportRunning)
        assertNotNull(engine.errorMessage)
        // The beat at which the loss froze playback.
        val frozen = engine.currentTimelineBeat()!!
        // Cleared so that the checks below see only lines logged after focus returns.
        ShadowLog.clear()

        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        // The graph is rebuilt and the run resumes from the frozen beat.
        assertTrue(await { engine.isTransportRunning })
        assertTrue(engine.currentTimelineBeat()!! >= frozen)
        assertTrue(awaitLog("noteOn 1 62 65"))
        assertTrue(await { engine.errorMessage == null })
        // Beat 0's note is not replayed, so the run resumed from the frozen beat rather than from
        // the start.
        assertFalse("noteOn 1 60 65" in synthLog())
    }

    /**
     * Only the messages under the backend's tag, as the backend logs them.
     */
    private fun synthLog(): List<String> = ShadowLog.getLogsForTag("FluidSynthBackend").map { it.msg }

    private fun awaitLog(line: String): Boolean = await { line in synthLog() }

    /**
     * Polls every 10 ms for up to 3 s and returns false on timeout, so the caller's assertion
     * reports the failure.
     */
    private fun await(condition: () -> Boolean): Boolean {
        val end = System.nanoTime() + 3_000_000_000L
        while (!condition()) {
            if (System.nanoTime() > end) return false
            Thread.sleep(10)
        }
        return true
    }

    companion object {
        const val FONT = "TestFont"

        /** Melody 60, 62, 64, 65 on beats 0..3; one drum hit; optional guitar note 52. */
        fun document(guitar: Boolean): String {
            // Beat n starts at tick n × 480, giving ticks 0, 480, 960 and 1440 across the
            // 1920-tick total.
            val melody = listOf(60, 62, 64, 65).mapIndexed { beat, note ->
                """{"tick":${beat * 480},"durationTicks":480,"note":$note,"velocity":100}"""
            }.joinToString(",")
            // Starts with a comma so it can be appended after "drums" inside "tracks"; the empty
            // string leaves the JSON valid.
            val guitarTrack = if (guitar) {
                ""","guitar":{"program":25,"notes":[{"tick":0,"durationTicks":480,"note":52,"velocity":90}]}"""
            } else ""
            return """{"format":"d15.accompaniment.v1","chartId":"c1","sourceBpm":120,
                "ticksPerBeat":480,"totalTicks":1920,"performanceBeatOffset":0,
                "performanceBeatsPerTimelineBeat":1,"tracks":{
                "melody":{"program":0,"notes":[$melody]},
                "drums":{"program":0,"notes":[{"tick":0,"durationTicks":480,"note":36,"velocity":100}]}
                $guitarTrack}}"""
        }

        fun decode(json: String) = SmartSongAccompanimentJson.decodeDocument(json)

        /**
         * The single chord event "c0" at time 0 is what the chord callback tests expect.
         */
        fun song(performance: SmartSongAccompanimentDocument) = Song(
            "c1", "Song", null, 120, "C", null, 0, "chart", 4.0, 4, "C", listOf("C"),
            listOf(ChordEvent("c0", 0, 0.0, 0, "C", listOf(null, 48, 52, 55, 60, 64), 4.0)),
            emptyList(), emptyList(), performance, 4.0,
        )

        /** A SoundFont holding only the preset directory, enough for the preset catalogue. */
        fun soundFont(presets: List<Pair<Int, Int>>): ByteArray {
            // SoundFont preset headers are 38 bytes each; the extra record stays zeroed as the
            // list's terminal record.
            val phdr = java.nio.ByteBuffer.allocate(38 * (presets.size + 1))
                .order(java.nio.ByteOrder.LITTLE_ENDIAN)
            presets.forEachIndexed { index, (bank, program) ->
                phdr.position(index * 38)
                // The first 20 bytes hold the preset name; the writer then skips to byte 20, where
                // the preset number and then the bank follow.
                phdr.put("P$index".toByteArray()).position(index * 38 + 20)
                phdr.putShort(program.toShort()).putShort(bank.toShort())
            }
            // A RIFF chunk is a 4-byte id, a little-endian 32-bit body size, and the body.
            fun chunk(id: String, body: ByteArray) = java.nio.ByteBuffer.allocate(8 + body.size)
                .order(java.nio.ByteOrder.LITTLE_ENDIAN).put(id.toByteArray()).putInt(body.size).put(body)
                .array()
            return chunk("RIFF", "sfbk".toByteArray() + chunk("LIST", "pdta".toByteArray() + chunk("phdr", phdr.array())))
        }
    }
}
