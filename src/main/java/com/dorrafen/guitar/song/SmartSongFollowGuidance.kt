/*
 * Builds the guidance snapshot for the chord keys. With no target beat, it marks the chord to play
 * next as required. With a target, it asks the transport rules for the authorized end beat. It
 * previews the chord at that end shortly before the end is reached. It also reports the key of the
 * current chord and a countdown from 0 to 16 toward the end.
 */
package com.dorrafen.guitar.song

import com.dorrafen.guitar.midi.D15FollowGuidance
import com.dorrafen.guitar.midi.D15KeyGuidanceHint
import com.dorrafen.guitar.midi.D15KeyGuidancePhase
import com.dorrafen.guitar.song.accompaniment.SmartSongTransportRules
import kotlin.math.roundToInt

object SmartSongFollowGuidance {
    fun snapshot(
        song: Song,
        currentBeat: Double,
        targetBeat: Double?,
        lastFollowedID: String?,
        heldKey: Int?,
        limitBeat: Double?,
        manual: Boolean,
    ): D15FollowGuidance {
        val chords = song.chords
        if (targetBeat == null) {
            val node = nodeAt(
                chords,
                manual,
                lastFollowedID,
                currentBeat,
            )
            return D15FollowGuidance(
                node?.let {
                    D15KeyGuidanceHint(
                        it.chordIndex,
                        D15KeyGuidancePhase.REQUIRED,
                        it.id,
                    )
                },
            )
        }

        val end = SmartSongTransportRules.followAuthorizationEnd(
            targetBeat,
            if (manual) null else heldKey,
            limitBeat,
            chords,
        )
        // The approach is measured from the last followed chord's beat, or from the current beat
        // if that chord is not found.
        val approachStart = (
            chords.firstOrNull { it.id == lastFollowedID }?.beat ?: currentBeat
        )
        val availableBeats = (end - approachStart).coerceAtLeast(0.0)
        // The preview appears at most one beat before the authorized end.
        val previewWindow = minOf(1.0, availableBeats / 2.0)
        val upcoming = nodeAt(
            chords,
            manual,
            lastFollowedID,
            end,
        )?.takeIf { currentBeat >= end - previewWindow }
        // If chord ranges overlap, lastOrNull picks the later event.
        val current = chords.lastOrNull {
            currentBeat >= it.beat &&
                currentBeat < it.beat + it.resolvedDuration
        }
        return D15FollowGuidance(
            upcoming?.let {
                D15KeyGuidanceHint(
                    it.chordIndex,
                    D15KeyGuidancePhase.PREVIEW,
                    it.id,
                )
            },
            current?.chordIndex,
            if (current == null) {
                0
            } else {
                // The countdown covers one beat in 6/8 and 0.75 beat otherwise. For example, 0.375
                // beats left outside 6/8 gives 0.5 × 16 = 8.
                val countdownBeats = if (song.beatsPerBar == 6.0 && song.beatUnit == 8) {
                    1.0
                } else {
                    0.75
                }
                ((((end - currentBeat) / countdownBeats)
                    .coerceIn(0.0, 1.0)) * 16).roundToInt()
            },
        )
    }

    private fun nodeAt(
        chords: List<ChordEvent>,
        manual: Boolean,
        lastFollowedID: String?,
        beat: Double,
    ): ChordEvent? {
        // Picks the first chord that has not yet ended at the given beat. The 0.05-beat margin
        // makes a chord that is about to end count as passed.
        val index = chords.indexOfFirst {
            beat < it.beat + it.resolvedDuration - 0.05
        }
        if (index < 0) {
            return null
        }
        // Outside manual mode, a chord that was already followed is skipped for the next one.
        // getOrNull returns null past the last chord.
        val next = if (!manual && chords[index].id == lastFollowedID) {
            index + 1
        } else {
            index
        }
        return chords.getOrNull(next)
    }
}
