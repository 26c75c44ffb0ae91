/*
 * Routes one track to a synth backend, a channel and optional pitch channels.
 */
package com.dorrafen.guitar.song.accompaniment

import com.dorrafen.guitar.audio.SynthBackend

data class SmartSongTrackOutput(
    val backend: SynthBackend,
    val channel: Int,
    val pitchChannels: List<Int> = emptyList(),
)
