package com.dorrafen.guitar.song.importing

/**
 * UNSUPPORTED_FILE's message names the same two kinds.
 */
internal enum class SongDownloadedFileKind {
    JSON,
    ZIP,
}
