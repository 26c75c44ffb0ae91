/*
 * Maps a chord name to a fixed six-entry list of note numbers for each ChordBank, with null
 * marking a position that holds no note. notes picks the table for the bank and falls back to six
 * nulls for any unknown name or for CUSTOM, which has no table; midiNotes then drops the nulls.
 */
package com.dorrafen.guitar.midi

object ChordNotes {
    val cMajor = mapOf(
        "C" to listOf(null, 48, 52, 55, 60, 64),
        "Dm" to listOf(null, null, 50, 57, 62, 65),
        "Em" to listOf(40, 47, 52, 55, 59, 64),
        "F" to listOf(41, 48, 53, 57, 60, 65),
        "G" to listOf(43, 47, 50, 55, 59, 67),
        "Am" to listOf(null, 45, 52, 57, 60, 64),
        "Bdim" to listOf(null, 47, 53, 59, 62, 65),
        "G7" to listOf(43, 47, 50, 55, 59, 65),
    )

    val gMajor = mapOf(
        "C" to listOf(null, 48, 52, 55, 60, 64),
        "D" to listOf(null, null, 50, 57, 62, 66),
        "Em" to listOf(40, 47, 52, 55, 59, 64),
        "F#dim" to listOf(42, null, 54, 57, 60, null),
        "G" to listOf(43, 47, 50, 55, 59, 67),
        "Am" to listOf(null, 45, 52, 57, 60, 64),
        "Bm" to listOf(null, 47, 54, 59, 62, 66),
        "D7" to listOf(null, null, 50, 57, 60, 66),
    )

    fun notes(bank: ChordBank, chordName: String): List<Int?> {
        val source = when (bank) {
            ChordBank.C_MAJOR -> cMajor
            ChordBank.G_MAJOR -> gMajor
            ChordBank.CUSTOM -> emptyMap()
        }
        // Unknown names never throw: for example "D" in C_MAJOR yields six nulls, so midiNotes
        // returns an empty list.
        return source[chordName] ?: listOf(null, null, null, null, null, null)
    }

    fun midiNotes(bank: ChordBank, chordName: String): List<Int> =
        notes(bank, chordName).filterNotNull()
}
