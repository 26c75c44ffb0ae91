/*
 * Computes metronome click beats over a range, either from bar layouts or from a fixed
 * beats-per-bar. It also computes how far a follow-mode authorization may extend while the same
 * chord stays held. Most boundary tests use a 1e-4 beat tolerance, so float drift at a boundary
 * does not add or drop a click. A top-level function maps a note to a notation pitch using the
 * track, the capo and the guitar correction.
 */
package com.dorrafen.guitar.song.accompaniment

import com.dorrafen.guitar.song.ChordEvent
import com.dorrafen.guitar.song.ManualFollowRules
import com.dorrafen.guitar.song.SongBar
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

object SmartSongTransportRules {
    fun metronomeEvents(
        startBeat: Double,
        endBeat: Double,
        bars: List<SongBar>,
    ): List<SmartSongMetronomeEvent> {
        require(startBeat.isFinite() && endBeat.isFinite() && endBeat >= startBeat)
        return bars
            .filter { bar -> bar.endBeat > startBeat && bar.startBeat < endBeat }
            .flatMap { bar ->
                val beatLength = 4.0 / bar.denominator
                // This is the index of the first click at or after the range start within this
                // bar. For example, a bar starting at 8 with denominator 8 (0.5-beat clicks) and a
                // start of 9.2 gives ceil(2.4) = 3, a click at 9.5. Only index 0, the bar's first
                // beat, is accented.
                val firstIndex = ceil((max(startBeat, bar.startBeat) - bar.startBeat) / beatLength - EPSILON)
                    .toInt()
                    .coerceAtLeast(0)
                generateSequence(firstIndex) { it + 1 }
                    .takeWhile { index -> bar.startBeat + index * beatLength < min(endBeat, bar.endBeat) - EPSILON }
                    .map { index -> SmartSongMetronomeEvent(bar.startBeat + index * beatLength, isAccent = index == 0) }
                    .toList()
            }
    }

    fun metronomeEvents(
        startBeat: Double,
        endBeat: Double,
        beatsPerBar: Double,
    ): List<SmartSongMetronomeEvent> {
        require(startBeat.isFinite() && endBeat.isFinite() && endBeat >= startBeat)
        require(beatsPerBar.isFinite() && beatsPerBar > 0.0)
        // Normalizes -0.0 to 0.0
        val firstBeat = ceil(startBeat - EPSILON).let { if (it != 0.0) it else 0.0 }
        return generateSequence(firstBeat) { it + 1.0 }
            .takeWhile { beat -> beat < endBeat - EPSILON }
            .map { beat ->
                val phase = positiveRemainder(beat, beatsPerBar)
                SmartSongMetronomeEvent(
                    beat = beat,
                    isAccent = phase < EPSILON || beatsPerBar - phase < EPSILON,
                )
            }
            .toList()
    }

    fun followAuthorizationEnd(
        initialEndBeat: Double,
        heldChordIndex: Int?,
        limitBeat: Double?,
        chords: List<ChordEvent>,
    ): Double {
        if (heldChordIndex == null || limitBeat == null) return initialEndBeat
        val searchBeat = (min(initialEndBeat, limitBeat) - EPSILON)
        val heldChord = chords
            .lastOrNull { chord ->
                chord.beat < searchBeat && chord.beat + chord.resolvedDuration >= searchBeat
            } ?: return initialEndBeat
        if (heldChord.chordIndex != heldChordIndex) return initialEndBeat

        // The walk runs only when the chord sounding just before min(initialEnd, limit) is the
        // held index. It then steps across chords that start exactly at the current end and are
        // the same index and the same chord. It stops at limitBeat, at a mismatch, at a gap, or at
        // a chord that adds no length.
        var authorizedEnd = min(initialEndBeat, limitBeat)
        while (authorizedEnd < limitBeat - EPSILON) {
            val nextChord = chords.firstOrNull { chord ->
                abs(chord.beat - authorizedEnd) < EPSILON
            } ?: break
            if (
                nextChord.chordIndex != heldChordIndex ||
                !ManualFollowRules.sameChord(heldChord, nextChord)
            ) break
            val nextEnd = min(nextChord.beat + nextChord.resolvedDuration, limitBeat)
            if (nextEnd <= authorizedEnd + EPSILON) break
            authorizedEnd = nextEnd
        }
        return authorizedEnd
    }

    private fun positiveRemainder(value: Double, divisor: Double): Double {
        val remainder = value % divisor
        return if (remainder >= 0.0) remainder else remainder + divisor
    }

    private const val EPSILON = 1e-4
}

fun smartSongNotationPitch(
    track: SmartSongNotationTrack,
    note: Int,
    relativeCapo: Int,
    guitarCorrection: Int = 0,
): Int? {
    // Drum notes ignore the capo; other tracks shift by the capo clamped to ±12 semitones, and
    // only the guitar track gets the correction.
    val tunedNote = note + when (track) {
        SmartSongNotationTrack.DRUMS -> 0
        else -> relativeCapo.coerceIn(-12, 12)
    }
    return SmartSongGuitarPitchCorrection.pitch(
        tunedNote,
        if (track == SmartSongNotationTrack.GUITAR) guitarCorrection else 0,
    )
}
