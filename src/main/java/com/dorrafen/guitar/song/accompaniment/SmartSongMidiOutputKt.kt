@file:JvmName("SmartSongMidiOutputKt")

package com.dorrafen.guitar.song.accompaniment

/**
 * Guitar uses channels 3..8 and other parts use 10..15, at most six channels. A negative count
 * yields none.
 */
fun smartSongPitchChannels(guitar: Boolean, count: Int): List<Int> =
    (if (guitar) 3..8 else 10..15).toList().take(count.coerceIn(0, 6))
