/*
 * Groups the chosen guitar and accompaniment sources with each one's instrument program.
 */
package com.dorrafen.guitar.song.accompaniment

data class SmartSongAudioSelection(
    val guitarSource: String,
    val guitarProgram: Int,
    val accompanimentSource: String,
    val melodyProgram: Int
)
