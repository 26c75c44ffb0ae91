/*
 * Stores one semitone pitch correction for source notation and one shared by every other
 * arrangement mode, both starting at zero.
 */
package com.dorrafen.guitar.song.accompaniment

data class SongGuitarPitchCorrections(
    val source: Int = 0,
    val custom: Int = 0,
) {
    fun forMode(mode: SmartSongGuitarArrangementMode): Int = if (mode == SmartSongGuitarArrangementMode.SOURCE_NOTATION) source else custom

    fun setting(
        mode: SmartSongGuitarArrangementMode,
        semitones: Int,
    ): SongGuitarPitchCorrections {
        // Only values passed through setting are clamped; copy keeps the other slot as it was.
        val clamped = SmartSongGuitarPitchCorrection.clamp(semitones)
        return if (mode == SmartSongGuitarArrangementMode.SOURCE_NOTATION) copy(source = clamped) else copy(custom = clamped)
    }
}
