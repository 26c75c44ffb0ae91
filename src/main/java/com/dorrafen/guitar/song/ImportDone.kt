/*
 * Treats an import as done whenever its progress reports not running.
 */
package com.dorrafen.guitar.song

internal fun isImportDone(progress: SongImportProgress): Boolean {
    return !progress.isRunning
}
