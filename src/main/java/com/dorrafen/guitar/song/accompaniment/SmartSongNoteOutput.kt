/*
 * Declares a note sink: plain note on and off by pitch, channel-addressed bent notes with semitone
 * pitch bends, and a call to release everything.
 */
package com.dorrafen.guitar.song.accompaniment

interface SmartSongNoteOutput {
    val pitchChannels: List<Int>

    fun noteOn(pitch: Int, velocity: Int)

    fun bentNoteOn(pitch: Int, velocity: Int, channel: Int, semitones: Double)

    fun pitchBend(semitones: Double, channel: Int)

    fun bentNoteOff(pitch: Int, channel: Int)

    fun noteOff(pitch: Int)

    fun allOff()
}
