/*
 * Holds one song's metadata and its chord, lyric and display timelines, all placed on a shared
 * beat axis. It also derives bar boundaries, a default rhythm and the first playable beat.
 * Explicit bars take priority, and bar queries fall back to a grid built from beatsPerBar and
 * totalBeats only when no bar matches.
 */
package com.dorrafen.guitar.song

import com.dorrafen.guitar.midi.HardwareRhythmPattern
import com.dorrafen.guitar.song.accompaniment.SmartSongAccompanimentDocument

data class Song(
    val chartId: String?,
    val title: String,
    val artist: String?,
    val bpm: Int,
    val key: String,
    val originalKey: String?,
    val capo: Int,
    val capoSource: String,
    val beatsPerBar: Double,
    val beatUnit: Int,
    val chordBank: String,
    val chordNames: List<String>,
    val chords: List<ChordEvent>,
    val lyrics: List<LyricEvent>,
    val displayLines: List<SongDisplayLine>,
    val performance: SmartSongAccompanimentDocument?,
    val totalBeats: Double,
    val bars: List<SongBar> = emptyList(),
    val usesNormalizedPlayBlocks: Boolean = false,
    val guitarTuningSemitones: Int = 0
) {
    /**
     * An index past the last explicit bar, or any index when bars is empty, falls through to
     * followLimitBeatForBar with the song's meter and length.
     */
    fun barEnd(index: Int): Double = bars.getOrNull(index)?.endBeat ?: followLimitBeatForBar(index, beatsPerBar, totalBeats)

    // Without explicit bars, fall back to a fixed grid of at least one beat per bar.
    fun barStartAt(beat: Double): Double = bars.lastOrNull { it.startBeat <= beat }?.startBeat
        ?: kotlin.math.floor(beat / beatsPerBar.coerceAtLeast(1.0)) * beatsPerBar.coerceAtLeast(1.0)

    val firstLyricBarStartBeat: Double?
        get() = firstLyricBarStart(lyrics, displayBars)

    /**
     * A pickup bar is skipped where possible, so a 1/4 anacrusis followed by 3/4 bars yields the
     * 3/4 meter's rhythm.
     */
    val defaultRhythm: HardwareRhythmPattern
        get() = (bars.firstOrNull { !it.isAnacrusis } ?: bars.firstOrNull())?.let {
            defaultRhythmForMeter(it.numerator.toDouble(), it.denominator)
        } ?: defaultRhythmForMeter(beatsPerBar, beatUnit)

    /**
     * This is the earliest chord beat clamped to zero, and it is 0.0 when there are no chords.
     */
    val playableStartBeat: Double
        get() = chords.minOfOrNull { it.beat }?.coerceAtLeast(0.0) ?: 0.0
}
