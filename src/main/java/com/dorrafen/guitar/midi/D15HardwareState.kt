/*
 * Groups the D-15's play settings, current chord, custom chord slots with their sync status, and
 * the app's sound-font choices into one value whose every field has a default.
 */
package com.dorrafen.guitar.midi

import com.dorrafen.guitar.audio.SoundFonts

/**
 * As a data class, a changed state is made with copy() and equality compares every field;
 * currentChordIndex and accompanimentMelodyProgram are nullable and both start as null.
 */
data class D15HardwareState(
    val mode: HardwarePlayMode = HardwarePlayMode.AUTO,
    val style: HardwarePlayStyle = HardwarePlayStyle.ARPEGGIO,
    val capo: Int = 0,
    val bpm: Int = 75,
    val chordBank: ChordBank = ChordBank.C_MAJOR,
    val rhythm: HardwareRhythmPattern = HardwareRhythmPattern.STANDARD,
    val currentChordName: String = "--",
    val currentChordIndex: Int? = null,
    val customChordSlots: List<D15CustomChordSlot> = D15CustomChordProtocol.defaultSlots,
    val customChordSyncText: String = "自定义组未同步",
    val isCustomChordTransferInProgress: Boolean = false,
    val showsSoundingChordPrimary: Boolean = false,
    val isAppPracticeSoundEnabled: Boolean = true,
    val selectedSoundFontName: String = SoundFonts.DEFAULT_KEY,
    val selectedGuitarProgram: Int = 18,
    val accompanimentSoundFontName: String = SoundFonts.ACCOMPANIMENT_DEFAULT_KEY,
    val accompanimentMelodyProgram: Int? = null
)
