/*
 * Tells JSON downloads apart from ZIP downloads for song imports.
 */
package com.dorrafen.guitar.song.importing

enum class SongDownloadedFileKind {
    JSON,
    ZIP,
}
