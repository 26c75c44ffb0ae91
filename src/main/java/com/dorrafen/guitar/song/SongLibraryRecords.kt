/*
 * Holds favorite keys and recent keys with Long values, changed only by making copies.
 */
package com.dorrafen.guitar.song

internal data class SongLibraryRecords(
    val favorites: Set<String>,
    val recent: Map<String, Long>,
) {
    /**
     * A null key set clears that whole kind; otherwise only the given keys are removed.
     */
    fun removing(kind: SongLibraryRecordKind, keys: Set<String>?): SongLibraryRecords = when (kind) {
        SongLibraryRecordKind.FAVORITES -> copy(
            favorites = if (keys == null) emptySet() else favorites - keys,
        )
        SongLibraryRecordKind.RECENT -> copy(
            recent = if (keys == null) emptyMap() else recent - keys,
        )
    }
}
