/*
 * Holds one pitch bend placed by a tick offset, which the timeline converts to beats without the
 * performance offset.
 */
package com.dorrafen.guitar.song.accompaniment

data class SmartSongPitchBend(
    val offsetTicks: Int,
    val semitones: Double,
)
