/*
 * Holds a bank number and a program number together as one value, compared by equality.
 */
package com.dorrafen.guitar.song.accompaniment

data class SmartSongPresetRequirement(val bank: Int, val program: Int)
