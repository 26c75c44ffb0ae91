/*
 * One solved lyric: its id, left x and width after scaling.
 */
package com.dorrafen.guitar.song

internal data class SmartSongTimelineLyricPlacement(
    val id: String,
    val x: Double,
    val width: Double
)
