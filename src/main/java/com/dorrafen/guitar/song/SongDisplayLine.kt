/*
 * One line of display text spanning barCount bars from startBar, with its beat range.
 */
package com.dorrafen.guitar.song

data class SongDisplayLine(
    val id: Int,
    val startBar: Int,
    val barCount: Int,
    val startBeat: Double,
    val endBeat: Double,
    val text: String
)
