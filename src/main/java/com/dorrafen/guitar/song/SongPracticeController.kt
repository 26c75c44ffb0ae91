package com.dorrafen.guitar.song

import com.dorrafen.guitar.midi.ChordBank
import com.dorrafen.guitar.midi.HardwareRhythmPattern

/**
 * End beat of the bar, capped at the song length. Bar 2 at 4 beats per bar gives 12, or 10 if the
 * song has only 10 beats.
 */
fun followLimitBeatForBar(barIndex: Int, beatsPerBar: Double, totalBeats: Double): Double =
    minOf((barIndex + 1) * beatsPerBar, totalBeats)

fun defaultRhythmForMeter(beatsPerBar: Double, beatUnit: Int): HardwareRhythmPattern {
    val sixEight = (beatsPerBar == 6.0 && beatUnit == 8) || (beatsPerBar == 3.0 && beatUnit == 4)
    return if (sixEight) HardwareRhythmPattern.SIX_EIGHT else HardwareRhythmPattern.STANDARD
}

fun centeredTimelineChordBlock(
    musicalStartPx: Float,
    musicalWidthPx: Float,
    visualGapPx: Float
): TimelineChordBlockGeometry {
    // The gap is kept within 0..width so the block stays inside its slot. The 2px floor keeps tiny
    // chords visible. Start 100, width 40, gap 6 gives left 103, width 34.
    val boundedGap = visualGapPx.coerceIn(0f, musicalWidthPx.coerceAtLeast(0f))
    return TimelineChordBlockGeometry(
        leftPx = musicalStartPx + (boundedGap / 2f),
        widthPx = (musicalWidthPx - boundedGap).coerceAtLeast(2f)
    )
}

fun followNodeIndex(
    currentBeat: Double,
    chordIndex: Int,
    chords: List<ChordEvent>,
    lastFollowedChordEventID: String?,
    manualNextBeat: Double? = null,
    manualNextHalfStep: Int = 0
): Int? {
    // This is the first chord not yet ending. The 0.05-beat slack treats a chord about to end as
    // passed.
    val currentEvent = chords.indexOfFirst { event ->
        currentBeat < event.beat + event.resolvedDuration - 0.05
    }
    if (currentEvent < 0) return null

    val current = chords[currentEvent]
    val next = currentEvent + 1
    // Once this event has been followed, only the next event can match again, or a pending manual
    // half-step placed before this chord ends.
    if (current.id == lastFollowedChordEventID) {
        next.takeIf { next < chords.size && chords[next].chordIndex == chordIndex }?.let { return it }
        if (current.chordIndex == chordIndex && manualNextHalfStep != 0 && manualNextBeat != null &&
            manualNextBeat < current.beat + current.resolvedDuration - 0.0001) {
            return currentEvent
        }
        return null
    }
    if (current.chordIndex == chordIndex) return currentEvent
    // After the first 0.05 beats of a chord, a match on the next chord is taken early.
    if (currentBeat > current.beat + 0.05 && next < chords.size && chords[next].chordIndex == chordIndex) {
        return next
    }
    return null
}

private fun normalizedSmartSongChordName(chordName: String): String =
    chordName.trim()
        .replace("♯", "#")
        .replace("♭", "b")
        .uppercase()

/**
 * Exact symbols win. Otherwise map only the chart root, dropping the quality.
 */
fun smartSongMatchKeyIndex(chordName: String, bank: ChordBank): Int? {
    val normalized = normalizedSmartSongChordName(chordName)
    if (normalized.isEmpty()) return null

    bank.chordNames.indexOfFirst {
        normalizedSmartSongChordName(it) == normalized
    }.takeIf { it >= 0 }?.let { return it }

    // With no exact bank match, only the first letter counts, so "C#M7" gives 0.
    return when (normalized.first()) {
        'C' -> 0
        'D' -> 1
        'E' -> 2
        'F' -> 3
        'G' -> 4
        'A' -> 5
        'B' -> 6
        else -> null
    }
}

/**
 * Chord indices 0 through 7 map to a fixed colour slot; any other index has none.
 */
fun smartSongChordColorSlot(chordIndex: Int): Int? =
    chordIndex.takeIf { it in 0..7 }

/**
 * 6/8 doubles the rate, so 60 bpm gives 120. Other meters, 3/4 included, keep the bpm.
 */
fun timelineBeatsPerMinuteForMeter(
    bpm: Double,
    beatsPerBar: Double,
    beatUnit: Int
): Double =
    bpm * if (beatsPerBar == 6.0 && beatUnit == 8) 2.0 else 1.0
