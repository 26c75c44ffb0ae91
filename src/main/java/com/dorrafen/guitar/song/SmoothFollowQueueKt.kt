package com.dorrafen.guitar.song

import kotlin.math.abs

fun fullAutoCompletesSectionOnTap(
    normalized: Boolean,
    beatsPerBar: Double,
    beatUnit: Int,
    nodeDuration: Double,
    remaining: Double,
    manual: Boolean
): Boolean {
    if (manual) return false
    val fourFour =
        beatsPerBar == 4.0 && beatUnit == 4 && abs(nodeDuration - 4.0) < 0.0001
    // Manual taps never complete a section. A 4-beat node in 4/4 completes only with about 4 beats
    // still remaining.
    return normalized || (fourFour && remaining >= 3.9999)
}
