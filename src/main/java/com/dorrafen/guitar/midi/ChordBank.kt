package com.dorrafen.guitar.midi

/** The guitar's eight-key chord banks, chosen with CC 44; CC 47 indexes [chordNames]. */
enum class ChordBank(val displayName: String, val ccValue: Int, val chordNames: List<String>) {
    C_MAJOR("C", 0, ChordNotes.cMajor.keys.toList()),
    G_MAJOR("G", 1, ChordNotes.gMajor.keys.toList()),
    CUSTOM("Custom", 2, emptyList());

    companion object {
        fun fromCC(value: Int): ChordBank? = entries.firstOrNull { it.ccValue == value }
    }
}
