/*
 * Pairs an accompaniment descriptor with its loaded accompaniment document.
 */
package com.dorrafen.guitar.song.accompaniment

data class SmartSongAccompanimentBundle(
    val descriptor: SmartSongAccompanimentDescriptor,
    val document: SmartSongAccompanimentDocument
)
