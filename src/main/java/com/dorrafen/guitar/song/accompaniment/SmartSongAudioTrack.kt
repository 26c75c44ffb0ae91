/*
 * Pairs each playable track with its mix track and a channel number; drums and metronome share
 * channel 9.
 */
package com.dorrafen.guitar.song.accompaniment

enum class SmartSongAudioTrack(
    val mix: SmartSongMixTrack,
    val channel: Int
) {
    GUITAR(SmartSongMixTrack.GUITAR, 2),
    MELODY(SmartSongMixTrack.MELODY, 1),
    DRUMS(SmartSongMixTrack.DRUMS, 9),
    METRONOME(SmartSongMixTrack.METRONOME, 9)
}
