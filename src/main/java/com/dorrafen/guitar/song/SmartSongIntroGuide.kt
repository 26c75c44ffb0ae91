package com.dorrafen.guitar.song

/**
 * Pulse beats all lie before endBeat, in display-bar order.
 */
internal data class SmartSongIntroGuide(
    val endBeat: Double,
    val pulses: List<Double>,
)
