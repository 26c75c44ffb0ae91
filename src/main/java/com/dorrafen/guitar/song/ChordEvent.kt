/*
 * Holds one chord hit. resolvedDuration never drops below 0.25, so zero or negative durations read
 * as 0.25.
 */
package com.dorrafen.guitar.song

import kotlin.math.max

data class ChordEvent(
    val id: String,
    val barIndex: Int, val beat: Double, val chordIndex: Int, val chordName: String,
    val stringNotes: List<Int?>,
    val duration: Double
) { val resolvedDuration: Double get() = max(duration, 0.25) }
