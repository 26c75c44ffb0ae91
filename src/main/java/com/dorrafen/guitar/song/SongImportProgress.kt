/*
 * Snapshot of an import's counts, all zero by default, with isRunning false.
 */
package com.dorrafen.guitar.song

data class SongImportProgress(
    val completed: Int = 0,
    val total: Int = 0,
    val imported: Int = 0,
    val updated: Int = 0,
    val skipped: Int = 0,
    val isRunning: Boolean = false,
)
