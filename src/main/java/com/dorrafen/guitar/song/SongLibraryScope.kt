/*
 * Lists the library scopes, each with a display title string.
 */
package com.dorrafen.guitar.song

enum class SongLibraryScope(val title: String) {
    ALL("\u5168\u90e8"),
    FAVORITES("\u6536\u85cf"),
    RECENT("\u6700\u8fd1"),
}
