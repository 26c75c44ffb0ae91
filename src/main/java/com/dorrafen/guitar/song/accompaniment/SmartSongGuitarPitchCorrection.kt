/*
 * Shifts a pitch by at most 12 semitones either way and returns null outside 0..127.
 */
package com.dorrafen.guitar.song.accompaniment

object SmartSongGuitarPitchCorrection {
    fun clamp(semitones: Int): Int = semitones.coerceIn(-12, 12)
    fun pitch(chartPitch: Int, semitones: Int): Int? = (chartPitch + clamp(semitones)).takeIf { it in 0..127 }
}
