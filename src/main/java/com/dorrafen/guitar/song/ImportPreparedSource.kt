/*
 * Imports the prepared files, and `use` closes the source afterwards even if the import throws.
 */
package com.dorrafen.guitar.song

import com.dorrafen.guitar.song.importing.PreparedSongImport

internal suspend fun SongPracticeController.importPreparedSourceNow(
    source: PreparedSongImport,
    showSummary: Boolean
) {
    source.use { importPreparedSongs(it.files, showSummary) }
}
