/*
 * Represents a load outcome: a loaded bundle, no accompaniment, or invalid data with its message.
 */
package com.dorrafen.guitar.song.accompaniment

sealed interface SmartSongAccompanimentLoadResult {
    data class Available(val bundle: SmartSongAccompanimentBundle) : SmartSongAccompanimentLoadResult

    data object Unavailable : SmartSongAccompanimentLoadResult

    data class Invalid(val message: String) : SmartSongAccompanimentLoadResult
}
