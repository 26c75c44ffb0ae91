/*
 * Left edge and width in pixels of one timeline chord block.
 */
package com.dorrafen.guitar.song

data class TimelineChordBlockGeometry(
    val leftPx: Float,
    val widthPx: Float
)
