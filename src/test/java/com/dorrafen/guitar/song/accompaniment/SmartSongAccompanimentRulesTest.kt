/*
 * Checks the accompaniment engine's rules against hand-written JSON and a fake note output, so no
 * audio or device is involved. The areas covered are decoding and repository checks, conversion
 * from ticks to timeline beats, metronome clicks and follow authorization, the transport clock,
 * note scheduling with shared bend channels, pitch mapping and restoring a saved mix. Most tests
 * call static rule functions directly. The clock and the scheduler are stateful objects driven
 * through explicit nanosecond timestamps.
 */
package com.dorrafen.guitar.song.accompaniment

import com.dorrafen.guitar.song.ChordEvent
import com.dorrafen.guitar.song.SongBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules under the engine's jobs: decoding, timeline, transport, clock and note scheduling. */
@RunWith(RobolectricTestRunner::class)
class SmartSongAccompanimentRulesTest {
    /**
     * Builds a minimal document with ticksPerBeat 480, offset 0.25 and ratio 0.5. Only the melody
     * notes vary. Any extra text is spliced in after the drums track inside "tracks", so a caller
     * can add another track or swap the format string.
     */
    private fun document(melodyNotes: String, extra: String = "", format: String = "d15.accompaniment.v1") =
        """{"format":"$format","chartId":"c1","sourceBpm":120,"ticksPerBeat":480,"totalTicks":1000,
           "performanceBeatOffset":0.25,"performanceBeatsPerTimelineBeat":0.5,"tracks":{
           "melody":{"program":0,"notes":[$melodyNotes]},"drums":{"program":0,"notes":[]}$extra}}"""

    @Test
    fun timelineKeepsFractionsOfABeat() {
        // The bend has two points: it starts flat at offset 0 and reaches 2 semitones 60 ticks
        // into the note.
        val bend = """"pitchBends":[{"offsetTicks":0,"semitones":0},{"offsetTicks":60,"semitones":2}]"""
        val doc = SmartSongAccompanimentJson.decodeDocument(
            document("""{"tick":240,"durationTicks":120,"note":60,"velocity":90,$bend}"""),
        )
        val timeline = SmartSongPerformanceTimeline(doc)
        // (240/480 - 0.25) / 0.5 = 0.5 beat long 0.25 / 0.5 = 0.5; the bend at 60 ticks is 0.25 in.
        val note = timeline.notesInHalfOpenRange(SmartSongNotationTrack.MELODY, 0.5, 0.6).single()
        assertEquals(0.5, note.beat, 1e-9)
        assertEquals(0.5, note.durationBeats, 1e-9)
        assertEquals(0.25, note.pitchBends[1].offsetBeats, 1e-9)
        // The length comes from totalTicks through the same formula: (1000/480 − 0.25)/0.5 =
        // (2.0833 − 0.25)/0.5 ≈ 3.667 timeline beats.
        assertEquals((1000 / 480.0 - 0.25) / 0.5, timeline.timelineLength, 1e-9)
        // A note starting exactly at 0.5 is found in [0.5, 0.6) but not in [0.0, 0.5), so the
        // range includes its start and excludes its end.
        assertTrue(timeline.notesInHalfOpenRange(SmartSongNotationTrack.MELODY, 0.0, 0.5).isEmpty())
    }

    @Test
    fun decodingAndRepositoryRejectWhatDoesNotFit() {
        val good = """{"tick":0,"durationTicks":480,"note":60,"velocity":90}"""
        // Each case changes one thing from the good note: the format string, a fractional tick,
        // velocity 0, a bend whose first point sits at offset 1, and a guitar track with program
        // 128. The JSON itself is the assertion message, so a failure names its case.
        listOf(
            document(good, format = "d15.performance.v1"),
            document("""{"tick":0.5,"durationTicks":480,"note":60,"velocity":90}"""),
            document("""{"tick":0,"durationTicks":480,"note":60,"velocity":0}"""),
            document("""{"tick":0,"durationTicks":480,"note":60,"velocity":9,"pitchBends":[{"offsetTicks":1,"semitones":1}]}"""),
            document(good, ""","guitar":{"program":128,"notes":[]}"""),
        ).forEach { json ->
            assertTrue(json, runCatching { SmartSongAccompanimentJson.decodeDocument(json) }
                .exceptionOrNull() is SmartSongAccompanimentFormatException)
        }
        // The three entries claim the same tracks except for drums, so any Invalid result below
        // comes from the asset rather than from the index claims differing.
        val index = """{"format":"d15.accompaniment-index.v1","entries":[
            {"chartId":"c1","asset":"a1","melody":true,"drums":true,"metronome":true},
            {"chartId":"c2","asset":"a2","melody":true,"drums":false,"metronome":true},
            {"chartId":"c3","asset":"a3","melody":true,"drums":false,"metronome":true}]}"""
        // The a2 asset is the good document with its chartId rewritten to c9, and a3 has no asset,
        // so assets::get returns null for it.
        val assets = mapOf("a1" to document(good), "a2" to document(good).replace("\"c1\"", "\"c9\""))
        val repository = SmartSongAccompanimentRepository.fromIndexJson(index, assets::get)
        // An id missing from the index gives Unavailable, which is distinct from the Invalid
        // results below.
        assertEquals(SmartSongAccompanimentLoadResult.Unavailable, repository.load("nope"))
        // a1 says drums but has none; a2 names another chart; a3 is missing.
        listOf("c1", "c2", "c3").forEach {
            assertTrue(it, repository.load(it) is SmartSongAccompanimentLoadResult.Invalid)
        }
        // Renaming c2 to c1 gives the index two entries with the same chartId, and decodeIndex
        // then throws.
        assertTrue(runCatching {
            SmartSongAccompanimentJson.decodeIndex(index.replace("\"c2\"", "\"c1\""))
        }.exceptionOrNull() is SmartSongAccompanimentFormatException)
    }

    @Test
    fun metronomeAndFollowAuthorizationFollowTheChart() {
        // Bar b0 spans beats 0–3 with 6 and 8; bar b1 spans beats 3–7 with 4 and 4.
        val bars = listOf(SongBar("b0", 0.0, 3.0, 6, 8, false), SongBar("b1", 3.0, 7.0, 4, 4, false))
        val clicks = SmartSongTransportRules.metronomeEvents(2.0, 4.0, bars)
        // Inside b0 the clicks fall every 0.5 beat. The click at 3.0 opens b1 and is the only
        // accent, and no click is returned at the window end of 4.0.
        assertEquals(listOf(2.0, 2.5, 3.0), clicks.map { it.beat })
        assertEquals(listOf(false, false, true), clicks.map { it.isAccent })
        // Given a number instead of bars, the window 2.5–6.5 yields four clicks, and only the
        // first and last are accented.
        assertEquals(listOf(true, false, false, true),
            SmartSongTransportRules.metronomeEvents(2.5, 6.5, 3.0).map { it.isAccent })

        // All chords share one voicing and length, so they differ only in id, beat and chord
        // index.
        fun chord(id: String, beat: Double, index: Int) =
            ChordEvent(id, 0, beat, index, "C$index", listOf(null, 48, 52), 2.0)
        val chords = listOf(chord("a", 0.0, 1), chord("b", 2.0, 1), chord("c", 4.0, 1), chord("d", 6.0, 2))
        // The held chord repeats at 2 and 4, so the authorization runs to 6 (capped by the limit).
        assertEquals(6.0, SmartSongTransportRules.followAuthorizationEnd(2.0, 1, 8.0, chords), 1e-9)
        // Here the limit of 5.0 is the cap, reached before the held chord ends at 6.
        assertEquals(5.0, SmartSongTransportRules.followAuthorizationEnd(2.0, 1, 5.0, chords), 1e-9)
        // At beat 2 the chord has index 1, so asking for index 2 authorizes nothing past the start
        // beat.
        assertEquals(2.0, SmartSongTransportRules.followAuthorizationEnd(2.0, 2, 8.0, chords), 1e-9)
    }

    @Test
    fun clockKeepsItsPositionAcrossTempoHoldAndFreeze() {
        val clock = SmartSongTransportClock(2.0)
        clock.begin(SmartSongTransportMode.FOLLOW, 120, 4.0, 12.0, 0L)
        // 120 bpm over a ratio of 2 is one timeline beat a second.
        assertEquals(6.0, clock.currentBeat(2_000_000_000L)!!, 1e-9)
        // From 2 s on, 60 bpm over a ratio of 2 gives half a timeline beat a second, so 2 s more
        // adds 1 beat and the clock reads 7.
        clock.setBpm(60, 2_000_000_000L)
        assertEquals(7.0, clock.currentBeat(4_000_000_000L)!!, 1e-9)
        // Freezing returns the mode, bpm, beat and end as they stand at that moment.
        assertEquals(SmartSongTransportSnapshot(SmartSongTransportMode.FOLLOW, 60, 7.0, 12.0),
            clock.freeze(4_000_000_000L))
        // Once frozen, five more seconds do not move the beat.
        assertEquals(7.0, clock.currentBeat(9_000_000_000L)!!, 1e-9)
        clock.begin(SmartSongTransportMode.AUTOMATIC, 500, 0.0, 4.0, 0L)
        // At 500 bpm a minute would pass the end many times over, but the beat stops at the end of
        // 4.0.
        assertEquals(4.0, clock.currentBeat(60_000_000_000L)!!, 1e-9)
        clock.holdAtBoundary(3.0)
        assertEquals(false, clock.isRunning())
        clock.stop(0L)
        // After stop there is no position, so freeze returns null.
        assertNull(clock.freeze(0L))
    }

    @Test
    fun schedulerDropsLateNotesAndSharesBendChannels() {
        // Each output call is recorded as a string, so the assertions check the exact order of
        // MIDI actions.
        val sent = mutableListOf<String>()
        val output = object : SmartSongNoteOutput {
            // Only one channel, 3, is offered for bent notes, so overlapping bent notes must
            // contend for it.
            override val pitchChannels = listOf(3)
            override fun noteOn(pitch: Int, velocity: Int) { sent += "on $pitch $velocity" }
            override fun noteOff(pitch: Int) { sent += "off $pitch" }
            override fun bentNoteOn(pitch: Int, velocity: Int, channel: Int, semitones: Double) {
                sent += "bent $pitch $channel $semitones"
            }
            override fun pitchBend(semitones: Double, channel: Int) { sent += "bend $channel $semitones" }
            override fun bentNoteOff(pitch: Int, channel: Int) { sent += "bentOff $pitch $channel" }
            override fun allOff() { sent += "allOff" }
        }
        val second = 1_000_000_000L
        // The pitch lambda refuses pitches of 100 and above, the velocity lambda halves velocity,
        // and the clock is fixed at 0.
        val scheduler = SmartSongNoteScheduler(
            mapOf("melody" to output), { true }, { _, p -> p.takeIf { it < 100 } },
            { _, v -> v / 2 }, automaticWake = false, now = { 0L },
        )
        val bends = listOf(SmartSongNoteScheduler.PitchBend(0.0, 0.0), SmartSongNoteScheduler.PitchBend(0.5, 1.0))
        scheduler.schedule("melody", listOf(
            SmartSongNoteScheduler.Note(0.0, 0.2, 60, 100),
            SmartSongNoteScheduler.Note(0.0, 1.0, 120, 100),
            SmartSongNoteScheduler.Note(0.3, 2.0, 62, 80, bends),
            SmartSongNoteScheduler.Note(0.4, 2.0, 64, 80, bends),
            SmartSongNoteScheduler.Note(5.0, 1.0, 65, 80),
        ), 0L, 4.0)
        scheduler.drain(0L)
        // The pitch the track refuses is skipped; velocity goes through the track's scaling.
        assertEquals(listOf("on 60 50"), sent)
        scheduler.drain(second / 2)
        // The first note ended; the second bent note takes the only bend channel from the first.
        assertEquals(listOf("on 60 50", "off 60", "bent 62 3 0.0", "bentOff 62 3", "bent 64 3 0.0"), sent)
        // By one second the bend point at offset 0.5 of the note at 0.4 has come due, and it is
        // sent on the shared channel 3.
        scheduler.drain(second)
        assertEquals("bend 3 1.0", sent.last())
        scheduler.drain(6 * second)
        val stats = scheduler.diagnostics()
        // The one steal is the note at 0.4 taking channel 3 from the note at 0.3.
        assertEquals(1, stats.stolenPitchChannels)
        assertEquals(1, stats.unauthorizedNotes)
    }

    @Test
    fun pitchAndSavedMixFollowTheirLimits() {
        // The drum pitch passes through unchanged whatever the other two arguments are.
        assertEquals(36, smartSongNotationPitch(SmartSongNotationTrack.DRUMS, 36, 5, 3))
        // Melody 60 with 20 and 3 lands on 72 (12 above), while guitar 60 with 12 and 3 lands on
        // 75 (15 above).
        assertEquals(72, smartSongNotationPitch(SmartSongNotationTrack.MELODY, 60, 20, 3))
        assertEquals(75, smartSongNotationPitch(SmartSongNotationTrack.GUITAR, 60, 12, 3))
        // Guitar pitch 120 raised by 12 gives null rather than a number.
        assertNull(smartSongNotationPitch(SmartSongNotationTrack.GUITAR, 120, 12, 0))
        // Both saved volumes lie outside 0–1, and the expected mix clamps them to 1 and 0.
        val saved = mapOf("melodyVolume" to 3f, "drumsVolume" to -1f)
        // The boolean reader returns false for masterEnabled and passes every other default
        // through, so only accompanimentEnabled changes.
        val mix = restoredSmartSongMix({ key, default -> key != "masterEnabled" && default }) { key, default ->
            saved[key] ?: default
        }
        assertEquals(SmartSongMixState(accompanimentEnabled = false, melodyVolume = 1f, drumsVolume = 0f), mix)
        // A saved SOURCE_NOTATION is not restored when the flag is false. An unknown name with the
        // flag true gives SOURCE_NOTATION.
        assertEquals(SmartSongGuitarArrangementMode.CUSTOM_RHYTHM, restoredGuitarArrangement("SOURCE_NOTATION", false))
        assertEquals(SmartSongGuitarArrangementMode.SOURCE_NOTATION, restoredGuitarArrangement("bogus", true))
    }
}
