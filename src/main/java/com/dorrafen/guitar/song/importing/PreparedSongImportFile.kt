/*
 * Pairs a prepared file on disk with the name shown for it.
 */
package com.dorrafen.guitar.song.importing

import java.io.File

data class PreparedSongImportFile(
    val file: File,
    val displayName: String,
)
