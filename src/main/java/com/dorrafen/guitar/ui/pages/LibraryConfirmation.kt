/*
 * Value holding a nullable library scope, a key set defaulting to empty, and optional replacement
 * song.
 */
package com.dorrafen.guitar.ui.pages

import com.dorrafen.guitar.song.D15CloudSong
import com.dorrafen.guitar.song.SongLibraryScope

internal data class LibraryConfirmation(
    val kind: SongLibraryScope?,
    val keys: Set<String> = emptySet(),
    val replacement: D15CloudSong? = null
)
