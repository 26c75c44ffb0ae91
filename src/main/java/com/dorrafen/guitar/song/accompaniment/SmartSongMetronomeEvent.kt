/*
 * Marks one metronome click at a beat, flagged as accented or not.
 */
package com.dorrafen.guitar.song.accompaniment

data class SmartSongMetronomeEvent(
    val beat: Double,
    val isAccent: Boolean
)
