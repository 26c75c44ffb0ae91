/*
 * Holds a transport mode, tempo, and the current and end timeline beats.
 */
package com.dorrafen.guitar.song.accompaniment

data class SmartSongTransportSnapshot(
    val mode: SmartSongTransportMode,
    val bpm: Int,
    val timelineBeat: Double,
    val endTimelineBeat: Double,
)
