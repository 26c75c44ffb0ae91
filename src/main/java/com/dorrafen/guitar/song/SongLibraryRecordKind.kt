/*
 * Selects which record set, favorites or recent, an operation works on.
 */
package com.dorrafen.guitar.song

enum class SongLibraryRecordKind {
    FAVORITES,
    RECENT,
}
