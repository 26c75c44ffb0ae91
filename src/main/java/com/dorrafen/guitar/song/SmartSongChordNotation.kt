/*
 * Two chord label styles: letters pass through unchanged, and numbers map the root letter to its
 * degree in C major.
 */
package com.dorrafen.guitar.song

enum class SmartSongChordNotation(val title: String) {
    LETTERS("字母 C D E"),
    NUMBERS("数字 1 2 3");

    val alternate: SmartSongChordNotation
        get() = if (this == LETTERS) NUMBERS else LETTERS

    fun label(chord: String): String {
        if (this == LETTERS) return chord
        // Only the first letter counts, so "F#m" becomes "4". An unknown root keeps the original
        // text.
        return when (chord.trim().firstOrNull()) {
            'C' -> "1"
            'D' -> "2"
            'E' -> "3"
            'F' -> "4"
            'G' -> "5"
            'A' -> "6"
            'B' -> "7"
            else -> chord
        }
    }
}
