/*
 * Default import caps in bytes and counts: 100 MiB download, 10,000 archive entries, 3,000 songs,
 * 16 MiB per song, 256 MiB expanded.
 */
package com.dorrafen.guitar.song.importing

data class SongImportLimits(
    val maximumDownloadBytes: Long = 100 * 1024 * 1024,
    val maximumArchiveEntries: Int = 10_000,
    val maximumSongCount: Int = 3_000,
    val maximumSongBytes: Long = 16 * 1024 * 1024,
    val maximumExpandedBytes: Long = 256 * 1024 * 1024,
)
