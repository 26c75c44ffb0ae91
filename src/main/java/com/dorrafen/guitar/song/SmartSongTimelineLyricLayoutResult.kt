/*
 * Lyric placements together with the gap, font scale and stage that produced them.
 */
package com.dorrafen.guitar.song

internal data class SmartSongTimelineLyricLayoutResult(
    val placements: List<SmartSongTimelineLyricPlacement>,
    val gap: Double,
    val fontScale: Double,
    val stage: SmartSongTimelineLyricLayoutStage
)
