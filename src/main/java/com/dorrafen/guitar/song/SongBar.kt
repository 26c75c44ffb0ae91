/*
 * One bar's beat span and time signature, with pickup bars flagged as anacrusis.
 */
package com.dorrafen.guitar.song

data class SongBar(
    val id: String,
    val startBeat: Double,
    val endBeat: Double,
    val numerator: Int,
    val denominator: Int,
    val isAnacrusis: Boolean
)
