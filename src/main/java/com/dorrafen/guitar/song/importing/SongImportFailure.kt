/*
 * Lists the reasons a song import can fail; SongImportException maps each one to its own message.
 */
package com.dorrafen.guitar.song.importing

enum class SongImportFailure {
    INVALID_URL,
    HTTPS_REQUIRED,
    DOWNLOAD_FAILED,
    DOWNLOAD_TOO_LARGE,
    UNSUPPORTED_FILE,
    NO_JSON_FILES,
    INVALID_ARCHIVE,
    NO_JSON_IN_ARCHIVE,
    TOO_MANY_ARCHIVE_ENTRIES,
    TOO_MANY_SONGS,
    SONG_FILE_TOO_LARGE,
    ARCHIVE_EXPANDED_TOO_LARGE,
    PATH_TRAVERSAL,
}
