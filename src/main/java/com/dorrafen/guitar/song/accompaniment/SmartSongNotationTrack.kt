/*
 * Lists the three notation tracks; the timeline keeps one sorted note list per track.
 */
package com.dorrafen.guitar.song.accompaniment

enum class SmartSongNotationTrack {
    GUITAR,
    MELODY,
    DRUMS,
}
