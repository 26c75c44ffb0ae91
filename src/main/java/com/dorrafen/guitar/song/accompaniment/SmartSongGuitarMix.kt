/*
 * Holds an enabled flag and a volume for the guitar mix.
 */
package com.dorrafen.guitar.song.accompaniment

data class SmartSongGuitarMix(
    val enabled: Boolean,
    val volume: Float
)
