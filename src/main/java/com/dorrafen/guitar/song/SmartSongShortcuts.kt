/*
 * Builds the lyric sections that come before the first chord and prepends them to the per-chord
 * sections. displayBars returns the song's own bars, or builds even bars from beatsPerBar and
 * totalBeats when it has none. firstLyricBarStart finds the start of the bar that holds the
 * earliest real lyric.
 */
package com.dorrafen.guitar.song

import kotlin.math.ceil

internal fun firstLyricBarStart(
    lyrics: List<LyricEvent>,
    bars: List<SongBar>
): Double? {
    // Line markers, blank text and negative or non-finite beats are ignored, and null is returned
    // when no lyric is left.
    val firstLyricBeat = lyrics
        .asSequence()
        .filter { event ->
            !event.isLineMarker &&
                event.beat.isFinite() &&
                event.beat >= 0.0 &&
                event.text.isNotBlank()
        }
        .minOfOrNull(LyricEvent::beat)
        ?: return null
    // Bars are half-open, so a lyric exactly on a bar's end beat matches the next bar, and null is
    // returned if no valid bar holds it.
    return bars.firstOrNull { bar ->
        bar.startBeat.isFinite() &&
            bar.endBeat.isFinite() &&
            bar.startBeat >= 0.0 &&
            bar.endBeat > bar.startBeat &&
            firstLyricBeat >= bar.startBeat &&
            firstLyricBeat < bar.endBeat
    }?.startBeat
}

internal val Song.displayBars: List<SongBar>
    get() {
        if (bars.isNotEmpty()) return bars
        if (!beatsPerBar.isFinite() || beatsPerBar <= 0.0) return emptyList()
        if (!totalBeats.isFinite() || totalBeats <= 0.0) return emptyList()
        // Example: totalBeats 10 and beatsPerBar 4 give ceil(2.5) = 3 bars, and the last one ends
        // at 10 rather than 12.
        val count = ceil(totalBeats / beatsPerBar).toInt().coerceIn(0, 100_000)
        return List(count) { index ->
            val startBeat = index * beatsPerBar
            SongBar(
                id = "legacy-$index",
                startBeat = startBeat,
                endBeat = minOf((index + 1) * beatsPerBar, totalBeats),
                numerator = beatsPerBar.toInt(),
                denominator = beatUnit,
                isAnacrusis = false
            )
        }
    }

internal fun smartSongTimelineDisplaySections(song: Song): List<SmartSongTimelineLyricSection> {
    // With no chords, every lyric up to totalBeats goes into bar sections, and the chord sections
    // added at the end are empty.
    val displayEndBeat = song.chords.firstOrNull()?.beat ?: song.totalBeats
    val lyricEvents = song.lyrics
        .filterNot { it.isLineMarker }
        .filter { it.beat >= 0.0 && it.beat < displayEndBeat }
        .sortedBy { it.beat }

    // Bar sections only cover lyrics before the first chord, so no LyricEvent
    // appears both here and in the chord sections that follow.
    val barSections = song.displayBars
        .filter { it.startBeat < displayEndBeat }
        .map { bar ->
            val endBeat = minOf(bar.endBeat, displayEndBeat)
            SmartSongTimelineLyricSection(
                chordIndex = -1,
                startBeat = bar.startBeat,
                endBeat = endBeat,
                lyrics = lyricEvents.filter { lyric ->
                    lyric.beat >= bar.startBeat && lyric.beat < endBeat
                }
            )
        }
    return barSections + smartSongTimelineLyricSections(song.chords, song.lyrics)
}
