/*
 * Holds one chord slot, and its init block rejects any id, note count or note range that the bank
 * packet cannot carry.
 */
package com.dorrafen.guitar.midi

data class D15CustomChordSlot(
    val chordId: Int,
    val name: String,
    val stringNotes: List<Int?>
) {
    init {
        require(chordId in 0..0x3FFF)
        require(stringNotes.size == D15CustomChordProtocol.STRING_COUNT)
        require(stringNotes.any { it != null })
        require(stringNotes.none { it != null && it !in 21..108 })
    }
}
