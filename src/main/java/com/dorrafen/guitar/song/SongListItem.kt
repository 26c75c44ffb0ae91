/*
 * Describes one library song, and libraryKey gives the key that favorites and recent use.
 */
package com.dorrafen.guitar.song

import com.dorrafen.guitar.song.accompaniment.SmartSongTrackAvailability

data class SongListItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val artist: String? = null,
    val chartId: String? = null,
    val fileName: String? = null,
    val url: String? = null,
    val importedAt: Long? = null,
    val contentHash: String? = null,
    val trackAvailability: SmartSongTrackAvailability? = null,
) {
    /**
     * chartId "42" gives "chart:42". A blank chartId falls through to fileName, and then to id.
     */
    val libraryKey: String get() = when {
        !chartId.isNullOrBlank() -> "chart:$chartId"
        fileName != null -> "bundle:$fileName"
        else -> "item:$id"
    }
}
