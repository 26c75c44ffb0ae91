/*
 * Maps a stored key to a mode, and null or unknown keys fall back to ORIGINAL.
 */
package com.dorrafen.guitar.song.accompaniment

enum class SmartSongGuitarExpressionMode(val key: String, val title: String) {
    ORIGINAL("original", "原样"),
    NATURAL("natural", "自然（试听）");

    companion object {
        fun fromKey(key: String?): SmartSongGuitarExpressionMode =
            entries.firstOrNull { it.key == key } ?: ORIGINAL
    }
}
