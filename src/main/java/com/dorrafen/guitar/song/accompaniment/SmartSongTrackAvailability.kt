/*
 * Flags which melody, drums and metronome tracks exist; count tallies the true flags.
 */
package com.dorrafen.guitar.song.accompaniment

data class SmartSongTrackAvailability(
    val melody: Boolean,
    val drums: Boolean,
    val metronome: Boolean,
) {
    val count: Int get() = listOf(melody, drums, metronome).count { it }
}
