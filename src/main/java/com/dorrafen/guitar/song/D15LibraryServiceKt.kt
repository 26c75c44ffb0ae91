@file:JvmName("D15LibraryServiceKt")

package com.dorrafen.guitar.song

/**
 * Updates replace existing songs sharing a chartId; sorted by sortKey, else title.
 */
fun mergeLibrarySongs(existing: List<D15CloudSong>, updates: List<D15CloudSong>) =
    (existing + updates).associateBy { it.chartId }.values.sortedWith(compareBy({ it.sortKey ?: it.title }, { it.title }, { it.chartId }))
