/*
 * Merges an optional cloud entry and an optional local entry for one song; display data prefers
 * local, and only rows with a local entry are playable.
 */
package com.dorrafen.guitar.song

data class D15LibraryRow(val key: String, val cloud: D15CloudSong?, val local: SongListItem?, val updateAvailable: Boolean) {
    val item get() = local ?: requireNotNull(cloud).item()
    val playable get() = local != null
    val personal get() = local != null && local.fileName == null && cloud == null
    val bundled get() = local?.fileName != null
}
