/*
 * A pitch bend given as a beat offset and a semitone amount.
 */
package com.dorrafen.guitar.song.accompaniment

data class SmartSongTimelinePitchBend(
    val offsetBeats: Double,
    val semitones: Double,
)
