/*
 * Works out how long a song's intro preview lasts and which beats before that point get a pulse.
 * The preview ends at the earliest valid chord or non-blank lyric beat, capped at the song's total
 * beats. Each usable bar that starts before that end then adds pulses at a fixed step, up to the
 * bar's end or the preview end.
 */
package com.dorrafen.guitar.song

import kotlin.math.min

internal data class SmartSongIntroGuide(
    val endBeat: Double,
    val pulses: List<Double>,
)

internal fun smartSongIntroGuide(song: Song): SmartSongIntroGuide {
    val finiteTotal = song.totalBeats.takeIf { it.isFinite() && it > 0.0 } ?: 0.0
    val guitarStart = song.chords
        .mapNotNull { event ->
            event.beat.takeIf { beat ->
                beat.isFinite() && beat >= 0.0
            }
        }
        .minOrNull()
    val lyricsStart = song.lyrics
        .filter { event ->
            !event.isLineMarker && event.beat.isFinite() && event.beat >= 0.0 && event.text.isNotBlank()
        }
        .mapNotNull { event -> event.beat.takeIf { beat -> beat.isFinite() && beat >= 0.0 } }
        .minOrNull()
    /**
     * Worked example: first chord at 4, no lyrics and 64 total beats gives min(min(4, 64), 64) =
     * 4. With neither chords nor lyrics, the preview runs to the total, and a non-finite or
     * non-positive total yields 0 and no pulses.
     */
    val previewEnd = min(min(guitarStart ?: finiteTotal, lyricsStart ?: finiteTotal), finiteTotal)
    val pulses = mutableListOf<Double>()
    song.displayBars.forEach { bar ->
        if (
            !bar.startBeat.isFinite() ||
            !bar.endBeat.isFinite() ||
            bar.startBeat < 0.0 ||
            bar.startBeat >= previewEnd ||
            bar.endBeat <= bar.startBeat
        ) {
            return@forEach
        }
        // One pulse per note value of the bar's time-signature denominator.
        val step = song.beatUnit.toDouble() / bar.denominator
        if (!step.isFinite() || step <= 0.0) return@forEach
        val limit = min(bar.endBeat, previewEnd)
        var beat = bar.startBeat
        // The 1e-4 tolerance stops accumulated rounding from adding a pulse that lands on the
        // limit itself.
        while (beat < limit - 1e-4) {
            pulses += beat
            beat += step
        }
    }
    return SmartSongIntroGuide(previewEnd, pulses)
}
