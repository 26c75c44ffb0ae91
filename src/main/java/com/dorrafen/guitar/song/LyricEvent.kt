/*
 * Immutable lyric entry placed on a line at a beat.
 */
package com.dorrafen.guitar.song

data class LyricEvent(
    val id: String,
    val lineIndex: Int,
    val beat: Double,
    val text: String,
    val isLineMarker: Boolean = false,
)
