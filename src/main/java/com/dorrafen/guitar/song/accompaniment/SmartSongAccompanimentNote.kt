/*
 * Holds one decoded note; pitch bends default to an empty list.
 */
package com.dorrafen.guitar.song.accompaniment

data class SmartSongAccompanimentNote(
    val tick: Int,
    val durationTicks: Int,
    val note: Int,
    val velocity: Int,
    val pitchBends: List<SmartSongPitchBend> = emptyList(),
)
