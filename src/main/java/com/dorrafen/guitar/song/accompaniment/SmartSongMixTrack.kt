/*
 * Names the four mix tracks that SmartSongMixState maps to flags and volumes.
 */
package com.dorrafen.guitar.song.accompaniment

enum class SmartSongMixTrack {
    GUITAR,
    MELODY,
    DRUMS,
    METRONOME
}
