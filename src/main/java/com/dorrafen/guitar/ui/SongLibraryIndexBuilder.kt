/*
 * Holds a song list and the previous text index, so that build can create a new
 * SongLibraryTextIndex from both.
 */
package com.dorrafen.guitar.ui

import com.dorrafen.guitar.song.SongLibraryTextIndex
import com.dorrafen.guitar.song.SongListItem

private class SongLibraryIndexBuilder(
    private val songs: List<SongListItem>,
    private val previous: SongLibraryTextIndex,
) {
    suspend fun build(): SongLibraryTextIndex = SongLibraryTextIndex(songs, previous)
}
