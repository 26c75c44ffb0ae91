/*
 * Sends notes to a SynthBackend on one fixed channel. Bent notes go to caller-chosen channels
 * whose bend range is set to 24 semitones before each note. allOff silences and resets every
 * channel this output owns.
 */
package com.dorrafen.guitar.song.accompaniment

import com.dorrafen.guitar.audio.SynthBackend
import kotlin.math.roundToInt

class SmartSongMidiOutput(
    private val backend: SynthBackend,
    private val channel: Int,
    override val pitchChannels: List<Int>
) : SmartSongNoteOutput {

    override fun noteOn(pitch: Int, velocity: Int) {
        backend.noteOn(channel, pitch, velocity)
    }

    override fun noteOff(pitch: Int) {
        backend.noteOff(channel, pitch)
    }

    override fun bentNoteOn(pitch: Int, velocity: Int, channel: Int, semitones: Double) {
        // Silences the channel first, so a new bend cannot shift a note still sounding there.
        backend.controlChange(channel, 120, 0)
        // By MIDI RPN convention, this sets bend sensitivity to 24 semitones to match maxRange,
        // then deselects the RPN.
        listOf(
            101 to 0,
            100 to 0,
            6 to 24,
            38 to 0,
            101 to 127,
            100 to 127
        ).forEach { (controller, value) -> backend.controlChange(channel, controller, value) }
        pitchBend(semitones, channel)
        backend.noteOn(channel, pitch, velocity)
    }

    override fun bentNoteOff(pitch: Int, channel: Int) {
        backend.noteOff(channel, pitch)
    }

    override fun pitchBend(semitones: Double, channel: Int) {
        // 范围：8192 是中间值（0 semitone），最大值 16383 是 +max range，最小 0 是 -max range
        val maxRange = 24.0
        val normalized = semitones.coerceIn(-maxRange, maxRange) / maxRange
        // For example, +12 gives 8192 + 0.5 × 8192 = 12288, and +24 would reach 16384, so it is
        // clamped.
        val value = (8192.0 + normalized * 8192.0).roundToInt().coerceIn(0, 16383)
        backend.pitchBend(channel, value)
    }

    override fun allOff() {
        // 关闭所有通道的延音与发声，并将弯音通道复位到中间值
        val allChannels = listOf(channel) + pitchChannels
        allChannels.forEach { ch ->
            backend.controlChange(ch, 64, 0)
            backend.controlChange(ch, 123, 0)
            backend.controlChange(ch, 120, 0)
            if (ch in pitchChannels) {
                backend.pitchBend(ch, 8192)
            }
        }
    }
}

fun smartSongPitchChannels(guitar: Boolean, count: Int): List<Int> =
    (if (guitar) 3..8 else 10..15).toList().take(count.coerceIn(0, 6))
