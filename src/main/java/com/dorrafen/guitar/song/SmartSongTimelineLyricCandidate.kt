/*
 * A lyric's id, its horizontal anchor and the width it wants.
 */
package com.dorrafen.guitar.song

internal data class SmartSongTimelineLyricCandidate(
    val id: String,
    val anchorX: Double,
    val desiredWidth: Double
)
