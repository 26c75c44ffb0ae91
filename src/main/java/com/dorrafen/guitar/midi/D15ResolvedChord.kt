/*
 * Holds a chord name and a list of nullable notes.
 */
package com.dorrafen.guitar.midi

data class D15ResolvedChord(
    val name: String,
    val stringNotes: List<Int?>
)
