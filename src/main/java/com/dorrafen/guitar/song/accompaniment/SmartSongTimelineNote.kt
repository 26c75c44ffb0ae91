/*
 * One note on the song timeline: start beat, length in beats, note number, velocity, optional
 * bends and expression velocity.
 */
package com.dorrafen.guitar.song.accompaniment

data class SmartSongTimelineNote(
    val beat: Double,
    val durationBeats: Double,
    val note: Int,
    val velocity: Int,
    val pitchBends: List<SmartSongTimelinePitchBend> = emptyList(),
    val expressionVelocity: Int? = null,
)
