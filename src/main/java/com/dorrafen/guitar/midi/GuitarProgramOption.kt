/*
 * Pairs a numeric program id with the title shown for it.
 */
package com.dorrafen.guitar.midi

data class GuitarProgramOption(val id: Int, val title: String)
