/*
 * Lists the library sort orders, each with a display title string.
 */
package com.dorrafen.guitar.song

enum class SongLibrarySort(val title: String) {
    TITLE("\u6309\u6b4c\u540d"),
    ARTIST("\u6309\u6b4c\u624b"),
    IMPORTED("\u6700\u8fd1\u5bfc\u5165"),
}
