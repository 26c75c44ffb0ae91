/*
 * Adjusts note velocities by where each note falls in its bar's meter. Context keeps only
 * well-formed bars that overlap no other well-formed bar. Every lookup maps a beat to one of those
 * bars through barIndex, then scales the velocity with metricGain through adjusted.
 * sourceVelocities handles a whole note list, while customVelocity handles one note with strum and
 * string shading.
 */
package com.dorrafen.guitar.song.accompaniment

import com.dorrafen.guitar.song.SongBar
import kotlin.math.abs
import kotlin.math.roundToInt

object SmartSongGuitarExpression {
    /**
     * A step is one beat when beatUnit is 8 and half a beat otherwise; for example, start 2.0,
     * step 3 and unit 4 give 3.5.
     */
    fun beatAtStep(startBeat: Double?, stepIndex: Int, beatUnit: Int): Double? =
        startBeat?.plus(stepIndex * if (beatUnit == 8) 1.0 else 0.5)

    private fun isValid(bar: SongBar): Boolean {
        val span = bar.endBeat - bar.startBeat
        val step = span / bar.numerator
        return bar.startBeat.isFinite() && bar.endBeat.isFinite() && bar.startBeat >= 0.0 &&
            span > 0.0 && bar.numerator in 1..64 &&
            bar.denominator in listOf(1, 2, 4, 8, 16, 32, 64) &&
            span.isFinite() && step.isFinite() && step > 0.0
    }

    private fun adjusted(velocity: Int, gain: Double): Int {
        // Boosts are capped at 1.04, or at 1.0 for velocities of 40 or less, but cuts pass
        // through: 100 at 1.04 gives 104, while 40 at 1.04 stays 40.
        val maxGain = if (velocity <= 40) 1.0 else 1.04
        return (velocity * minOf(gain, maxGain)).roundToInt().coerceIn(1, 127)
    }
    private fun metricGain(beat: Double, bar: SongBar): Double {
        if (bar.isAnacrusis) return 0.96
        val step = (bar.endBeat - bar.startBeat) / bar.numerator
        // In a bar from 0 to 4 with numerator 4, beat 2.03 gives position 2.03 and nearest 2. That
        // is within 0.06 and is the half-bar, so the gain is 1.0.
        val position = (beat - bar.startBeat) / step
        val nearest = position.roundToInt()
        if (abs(position - nearest) > 0.06 || nearest !in 0 until bar.numerator) return 0.88
        if (nearest == 0) return 1.04
        // Compound meters such as 6/8 favour every third step: step 3 gets 1.0, and steps 1 and 2
        // get 0.93.
        if (bar.denominator == 8 && bar.numerator >= 6 && bar.numerator % 3 == 0) {
            return if (nearest % 3 == 0) 1.0 else 0.93
        }
        if (bar.numerator >= 4 && bar.numerator % 2 == 0 && nearest == bar.numerator / 2) return 1.0
        return 0.94
    }
    class Context(bars: List<SongBar>) {
        private val bars = bars.toList()
        private val valid = this@Context.bars.indices.filter { isValid(this@Context.bars[it]) }
        private val unambiguous = valid.filter { index ->
            val bar = bars[index]
            // Ranges are half-open, so bars that only touch, like 0..4 and 4..8, do not exclude
            // each other.
            valid.none { other -> other != index && bar.startBeat < bars[other].endBeat && bars[other].startBeat < bar.endBeat }
        }
        /**
         * Returns one velocity per note, in order. A bar is reshaped only if all its notes share
         * one velocity and none has an out-of-range pitch or velocity; otherwise its notes keep
         * their clamped originals.
         */
        fun sourceVelocities(notes: List<Note>): List<Int> {
            val indexes = notes.map { barIndex(it.beat) }
            val velocities = mutableMapOf<Int, MutableSet<Int>>()
            val extreme = mutableSetOf<Int>()
            notes.zip(indexes).forEach { (note, index) ->
                if (index != null) {
                    velocities.getOrPut(index) { mutableSetOf() } += note.velocity
                    if (note.pitch !in 0..127 || note.velocity !in 1..127) extreme += index
                }
            }
            return notes.zip(indexes).map { (note, index) ->
                val original = note.velocity.coerceIn(1, 127)
                if (index == null || index in extreme || velocities[index]?.size != 1) original else adjusted(original, metricGain(note.beat, bars[index]))
            }
        }
        fun customVelocity(original: Int, beat: Double?, stringIndex: Int, isStrum: Boolean, isUpstroke: Boolean): Int {
            var value = original.coerceIn(1, 127)
            if (beat == null || stringIndex !in 0..5) return value

            barIndex(beat)?.let { index ->
                val metricMix = if (isStrum && isUpstroke) 0.25 else 0.5
                // The metric deviation is halved, or quartered for upstroke strums, so a
                // downbeat's 1.04 becomes 1.02 or 1.01.
                val metric = 1.0 + (metricGain(beat, bars[index]) - 1.0) * metricMix

                val stringGain = if (isStrum) {
                    1.0
                } else {
                    // String 5 gives 0.985, so 100 on a downbeat becomes round(100 × 1.02 × 0.985)
                    // = 100.
                    1.0 - stringIndex * 0.003
                }
                value = adjusted(value, metric * stringGain)
            }
            
            return value
        }
        private fun barIndex(beat: Double): Int? {
            if (!beat.isFinite() || beat < 0.0) return null
            // The first unambiguous bar whose half-open range holds the beat wins.
            return unambiguous.firstOrNull { beat >= bars[it].startBeat && beat < bars[it].endBeat }
        }
    }
    data class Note(val beat: Double, val pitch: Int, val velocity: Int)
}
