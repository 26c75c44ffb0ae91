package com.dorrafen.guitar.song.accompaniment

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Schedules per-track note batches onto [SmartSongNoteOutput]s using monotonic nanosecond deadlines.
 *
 * A late wake-up handles every elapsed deadline in one [drain]. A note that comes due after its own
 * end, or after its batch's deadline, is dropped and counted. Bending notes take a channel from the
 * output's pitch-bend pool; when the pool is full, the voice that ends soonest gives up its channel.
 *
 * [replaceOutputs] swaps the outputs of some tracks and re-sounds their still-ringing voices on the
 * new outputs.
 */
class SmartSongNoteScheduler<T>(
    outputs: Map<T, SmartSongNoteOutput>,
    private val isEnabled: (T) -> Boolean,
    private val pitch: (T, Int) -> Int? = { _, candidate -> candidate },
    private val velocity: (T, Int) -> Int = { _, nominal -> nominal },
    private val usesExpression: (T) -> Boolean = { false },
    private val now: () -> Long = { System.nanoTime() },
    automaticWake: Boolean = true,
) : AutoCloseable {
    data class Note(
        val delaySeconds: Double,
        val durationSeconds: Double,
        val pitch: Int,
        val velocity: Int,
        /** Pitch-bend points over the sounding span, each an absolute offset from the note's
         *  onset. Non-empty ⇒ the note bends on its OWN channel between note-on and note-off;
         *  empty ⇒ a flat note. */
        val pitchBends: List<PitchBend> = emptyList(),
        /** Velocity used instead of [velocity] when the track uses expression; null falls back to [velocity]. */
        val expressionVelocity: Int? = null,
    )

    /** Semitones from the note's pitch at [delaySeconds] after onset. */
    data class PitchBend(val delaySeconds: Double, val semitones: Double)

    data class Diagnostics(
        var noteOns: Int = 0,
        var noteOffs: Int = 0,
        var pitchBends: Int = 0,
        var expiredNotes: Int = 0,
        var unauthorizedNotes: Int = 0,
        /** Bending notes that had to take a pool channel from a still-sounding voice. */
        var stolenPitchChannels: Int = 0,
    )

    private var closed = false
    private var wake: ScheduledFuture<*>? = null
    private val timer = if (automaticWake) Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "D15-notation").apply { isDaemon = true }
    } else null
    // channel -1 marks a flat voice that plays without its own bend channel.
    private data class Voice<T>(val track: T, val pitch: Int, val channel: Int = -1)

    // index is the position of the next note that has not been consumed.
    private data class Batch(val notes: List<Note>, val start: Long, val deadline: Long, var index: Int = 0)

    /** A bending voice's bend timeline; [drain] steps it forward. */
    private class Curve(val onset: Long, val points: List<PitchBend>) {
        var index = 0
        var value = 0.0
        fun advance(time: Long) {
            while (index < points.size && onset + nanos(points[index].delaySeconds) <= time) {
                value = points[index++].semitones
            }
        }
        fun nextDeadline(): Long? = points.getOrNull(index)?.let { onset + nanos(it.delaySeconds) }
    }

    // This is a copy, because replaceOutputs mutates the map.
    private val outputs = outputs.toMutableMap()
    private val activeVelocities = mutableMapOf<Voice<T>, Int>()
    private val batches = mutableMapOf<T, Batch>()
    private val endings = mutableMapOf<Voice<T>, Long>()
    /** Bend curves of the sounding bent voices; their channels count as busy. */
    private val curves = mutableMapOf<Voice<T>, Curve>()
    private val stats = Diagnostics()

    @Synchronized
    fun schedule(track: T, notes: List<Note>, startNanos: Long, durationSeconds: Double) {
        if (closed) return
        // Rejects NaN, infinite and negative durations.
        require(durationSeconds.isFinite() && durationSeconds >= 0.0)
        // Onsets must be non-decreasing, because drain stops at the first note that is not yet
        // due.
        require(notes.zipWithNext().all { (left, right) -> left.delaySeconds <= right.delaySeconds })
        // A new batch replaces the track's pending one, and its unplayed notes are dropped
        // uncounted.
        batches[track] = Batch(notes, startNanos, startNanos + nanos(durationSeconds))
        armTimer()
    }

    @Synchronized
    fun cancelPending() {
        batches.clear()
        armTimer()
    }

    @Synchronized
    fun stopTrack(track: T) {
        endings.keys.filter { it.track == track }.forEach(::endVoice)
        outputs[track]?.allOff()
        armTimer()
    }

    @Synchronized
    fun stopAll() = outputs.keys.forEach(::stopTrack)

    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        batches.clear()
        // closed is set before stopAll, so the armTimer calls inside stopTrack schedule nothing.
        stopAll()
        // false lets a drain that is already running finish. It then sees closed and returns.
        wake?.cancel(false)
        timer?.shutdown()
    }

    /**
     * Swaps the outputs of the tracks in [replacements]. Voices of those tracks already due by
     * [atNanos] are ended on the old output, the old outputs are silenced, and after [prepare] runs
     * the remaining voices of enabled tracks are sounded again on the new outputs.
     */
    @Synchronized
    fun replaceOutputs(
        replacements: Map<T, SmartSongNoteOutput>,
        atNanos: Long = now(),
        prepare: () -> Unit = {},
    ): Boolean {
        if (closed) return false
        val releasedTracks = replacements.keys
        endings
            .filter { it.key.track in releasedTracks && it.value <= atNanos }
            .keys
            .toList()
            .forEach(::endVoice)
        // Only voices still ringing after atNanos survive this, and they are re-sounded below.
        releasedTracks.forEach { outputs[it]?.allOff() }
        this.outputs.putAll(replacements)
        prepare()
        for (voice in endings.keys.toList()) {
            val output = replacements[voice.track] ?: continue
            // A disabled track's voices stay in endings, so they still get their note-off on the
            // new output when they end.
            if (!isEnabled(voice.track)) continue
            val velocity = activeVelocities[voice] ?: continue
            // A bending voice is sounded again on its own channel with its current bend; a voice
            // without a curve is sounded flat.
            val curve = curves[voice]
            if (curve == null) output.noteOn(voice.pitch, velocity)
            else {
                // The curve only advances here and no pitchBend is sent. The bent note-on carries
                // the value, and the passed points are not re-sent later.
                curve.advance(atNanos)
                output.bentNoteOn(voice.pitch, velocity, voice.channel, curve.value)
            }
        }
        armTimer()
        return true
    }

    @Synchronized
    fun diagnostics(): Diagnostics = stats.copy()

    @Synchronized
    fun drain(atNanos: Long = now()) {
        if (closed) return
        // Endings first: a released voice's bend channel becomes free before newcomers starting
        // at the same instant claim channels.
        for ((voice, deadline) in endings.filterValues { it <= atNanos }.toList()) {
            // Stepping to the voice's own end, not to atNanos, sends the bend points it passed
            // before its release.
            advanceCurve(voice, deadline)
            endVoice(voice)
        }
        // Step every still-sounding bend curve up to now.
        for (voice in curves.keys.toList()) advanceCurve(voice, atNanos)
        for (track in batches.keys.toList()) {
            val batch = batches.getValue(track)
            // A track without an output keeps its batch unconsumed.
            val output = outputs[track] ?: continue
            while (batch.index < batch.notes.size) {
                val note = batch.notes[batch.index]
                val onset = batch.start + nanos(note.delaySeconds)
                if (onset > atNanos) break
                // Consuming before the checks means every dropped or skipped note is never
                // revisited.
                batch.index += 1
                val off = onset + nanos(note.durationSeconds)
                when {
                    // The batch deadline is checked first, so a note that is both past the
                    // deadline and past its own end counts only as unauthorized.
                    atNanos >= batch.deadline -> stats.unauthorizedNotes += 1
                    atNanos >= off -> stats.expiredNotes += 1
                    // Notes of a disabled track are consumed without sounding.
                    !isEnabled(track) -> Unit
                    else -> {
                        // This continue moves on to the next note. The index has already advanced,
                        // so a rejected pitch is consumed uncounted.
                        val authorizedPitch = pitch(track, note.pitch)?.takeIf { it in 0..127 } ?: continue
                        val remixedVelocity = if (usesExpression(track)) note.expressionVelocity ?: note.velocity else note.velocity
                        val effectiveVelocity = velocity(track, remixedVelocity).coerceIn(0, 127)
                        // A velocity of 0 would act as a MIDI note-off, so the note is consumed
                        // without sounding.
                        if (effectiveVelocity == 0) continue
                        // Bend resources are claimed only AFTER every suppression check passes: a
                        // note that will not sound must never strand a pool channel or its timeline.
                        val channel: Int
                        val curve: Curve?
                        if (note.pitchBends.isEmpty()) {
                            channel = -1
                            curve = null
                        } else {
                            if (output.pitchChannels.isEmpty()) continue
                            // Busy channels are gathered per track, since each track draws from
                            // its own output's pool.
                            val busy = curves.keys.filter { it.track == track }.map { it.channel }.toSet()
                            val free = output.pitchChannels.firstOrNull { it !in busy }
                            if (free != null) channel = free
                            else {
                                // Every pool channel is taken: reclaim the bent voice of this track
                                // that ends soonest and count the steal.
                                val victim = endings.entries
                                    .filter { it.key.track == track && it.key.channel != -1 }
                                    .minByOrNull { it.value } ?: continue
                                endVoice(victim.key)
                                stats.stolenPitchChannels += 1
                                channel = victim.key.channel
                            }
                            curve = Curve(onset, note.pitchBends)
                            curve.advance(atNanos)
                        }
                        val voice = Voice(track, authorizedPitch, channel)
                        // Voice equality includes the channel, so re-striking the same pitch on
                        // the same channel releases the older voice first rather than stacking
                        // note-ons.
                        if (voice in endings) endVoice(voice)
                        // A bent note starts at the curve's value as of now, so a late attack plays
                        // its bend-to-date.
                        if (curve == null) {
                            output.noteOn(authorizedPitch, effectiveVelocity)
                        } else {
                            curves[voice] = curve
                            output.bentNoteOn(authorizedPitch, effectiveVelocity, channel, curve.value)
                        }
                        stats.noteOns += 1
                        endings[voice] = off
                        activeVelocities[voice] = effectiveVelocity
                    }
                }
            }
            // A batch with no notes is removed on the first drain that runs.
            if (batch.index == batch.notes.size) batches.remove(track)
        }
        armTimer()
    }

    /** Steps a bend curve to [time] and sends the new bend on the voice's channel when a point was
     *  passed. */
    private fun advanceCurve(voice: Voice<T>, time: Long) {
        val curve = curves[voice] ?: return
        val before = curve.index
        curve.advance(time)
        if (curve.index != before) {
            outputs[voice.track]?.pitchBend(curve.value, voice.channel)
            stats.pitchBends += 1
        }
    }

    /** Releases a voice on its output and forgets its state. */
    private fun endVoice(voice: Voice<T>) {
        outputs[voice.track]?.let {
            // noteOffs counts only voices whose track still has an output. The state is forgotten
            // either way.
            if (voice.channel == -1) it.noteOff(voice.pitch) else it.bentNoteOff(voice.pitch, voice.channel)
            stats.noteOffs += 1
        }
        activeVelocities -= voice
        endings -= voice
        curves -= voice
    }

    private fun armTimer() {
        val timer = timer ?: return
        wake?.cancel(false)
        if (closed) return
        // Pending bend points also wake the timer, so a held note's bend steps on time.
        val bendPoints = curves.values.mapNotNull { it.nextDeadline() }
        // Each batch wakes the timer at its next note's onset.
        val deadlines = endings.values + bendPoints + batches.values.mapNotNull { batch ->
            batch.notes.getOrNull(batch.index)?.let { batch.start + nanos(it.delaySeconds) }
        }
        deadlines.minOrNull()?.let {
            // A deadline already past runs drain at once.
            wake = timer.schedule({ drain() }, (it - now()).coerceAtLeast(0L), TimeUnit.NANOSECONDS)
        }
    }

    companion object {
        /**
         * Negative and NaN seconds become 0 and infinite ones become the cap, which sits far below
         * Long.MAX_VALUE so an onset plus a capped duration cannot wrap. For example, 1.5 s gives
         * 1_500_000_000 and -2 s gives 0.
         */
        private fun nanos(seconds: Double): Long =
            (seconds.coerceAtLeast(0.0) * 1_000_000_000.0)
                .coerceAtMost(2.305843009213694E18)
                .toLong()
    }
}
