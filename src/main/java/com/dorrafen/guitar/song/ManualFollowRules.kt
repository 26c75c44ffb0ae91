/*
 * Decides how long a manually selected chord may keep sounding. span finds the event that covers
 * the resume beat and requires it to match the pressed key and the selection. It then stretches
 * the end over directly following identical chords, up to a limit based on half steps.
 */
package com.dorrafen.guitar.song

import kotlin.math.abs
import kotlin.math.min

object ManualFollowRules {
    data class Span(
        val node: ChordEvent,
        val start: Double,
        val end: Double,
        val patternStartStep: Int,
    )

    /**
     * Events count as the same chord by name and string notes only, whatever their id, beat or
     * duration.
     */
    fun sameChord(a: ChordEvent, b: ChordEvent): Boolean =
        a.chordName == b.chordName &&
            a.stringNotes == b.stringNotes

    fun span(
        chords: List<ChordEvent>,
        selected: ChordEvent,
        key: Int,
        lastEventId: String?,
        nextBeat: Double?,
        nextStep: Int,
        halfSteps: Int,
        beatUnit: Int,
        totalBeats: Double,
    ): Span? {
        // Resumes from nextBeat only when the same event as the last one is selected again.
        // Otherwise the span starts at the chord's own beat.
        val resume = if (selected.id == lastEventId && nextBeat != null) {
            nextBeat
        } else {
            selected.beat
        }
        val continuing = chords.firstOrNull {
            resume + EPSILON >= it.beat &&
                resume + EPSILON < it.beat + it.resolvedDuration
        } ?: return null
        if (
            continuing.chordIndex != key ||
            continuing.id != selected.id && !sameChord(continuing, selected)
        ) {
            return null
        }
        // Each half step is one beat when beatUnit is 8 and half a beat otherwise. For example, 4
        // half steps from beat 10 with any other unit give a limit of 12, capped at totalBeats.
        val limit = min(resume + halfSteps.toDouble() / (if (beatUnit == 8) 1.0 else 2.0), totalBeats)
        // Extend the span across directly following events that repeat the same chord.
        var end = min(continuing.beat + continuing.resolvedDuration, limit)
        // The next event must start at the current end within EPSILON. A gap or a different chord
        // stops the extension.
        while (end < limit - EPSILON) {
            val next = chords.firstOrNull { abs(it.beat - end) < EPSILON }
            if (next == null || !sameChord(continuing, next)) {
                break
            }
            val extended = min(next.beat + next.resolvedDuration, limit)
            if (extended <= end) {
                break
            }
            end = extended
        }
        if (end <= resume) {
            return null
        }
        return Span(
            continuing,
            resume,
            end,
            if (selected.id == lastEventId) nextStep else 0,
        )
    }

    private const val EPSILON = 0.0001
}
