/*
 * Lyric events between a start and an end beat, tagged with a chord index.
 */
package com.dorrafen.guitar.song

data class SmartSongTimelineLyricSection(
    val chordIndex: Int,
    val startBeat: Double,
    val endBeat: Double,
    val lyrics: List<LyricEvent>
)
