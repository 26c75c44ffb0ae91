/*
 * Bundles prepared import files with a temporary directory, which close deletes along with
 * everything under it.
 */
package com.dorrafen.guitar.song.importing

import java.io.Closeable
import java.io.File

class PreparedSongImport(
    val files: List<PreparedSongImportFile>,
    private val temporaryRoot: File,
) : Closeable {
    override fun close() {
        temporaryRoot.deleteRecursively()
    }
}
