package com.dorrafen.guitar.audio

/**
 * Tracks live notes on synthesizer channel 0: free notes by pitch and guitar
 * strings by index. A pitch is only turned off when no other owner still holds
 * it. Each string voice carries a token so that a stale release cannot cut a
 * newer strike on the same string.
 */
class GuitarVoiceLedger {
    /**
     * One live strike on a string. token is unique per strike, and releaseAt is in the same
     * nanosecond clock as now, or null while the voice sustains.
     */
    data class Voice(
        val pitch: Int,
        val velocity: Int,
        val token: Long,
        val beatGated: Boolean,
        val releaseAt: Long?,
    )

    /**
     * Counts up on every playString, so a token is never reused while this ledger lives.
     */
    private var serial = 0L
    private val notes = linkedMapOf<Int, Int>()
    private val strings = linkedMapOf<Int, Voice>()
    private var voicing: List<Int?> = emptyList()

    val size: Int
        get() = notes.size + strings.size

    /**
     * Earliest scheduled release among string voices, or null when none is scheduled.
     */
    val nextRelease: Long?
        get() = strings.values.mapNotNull { it.releaseAt }.minOrNull()

    fun noteOn(pitch: Int, velocity: Int, output: SynthBackend) {
        // Re-striking a held pitch sends a note-off first so the synth restarts it at the new
        // velocity.
        if (pitch in notes) output.noteOff(0, pitch)
        output.noteOn(0, pitch, velocity)
        notes[pitch] = velocity
    }

    fun noteOff(pitch: Int, output: SynthBackend) {
        notes.remove(pitch)
        // The pitch keeps sounding while any string voice still plays it.
        if (strings.values.none { it.pitch == pitch }) output.noteOff(0, pitch)
    }

    fun playString(
        string: Int,
        pitch: Int,
        velocity: Int,
        output: SynthBackend,
        beatGated: Boolean = false,
        now: Long = 0L,
        gateNanos: Long = 0L,
    ): Voice {
        // The replaced voice's pitch stops only if it is neither held as a note nor played by
        // another string.
        strings.remove(string)?.takeIf { it.pitch !in notes }?.let { old ->
            if (strings.values.none { it.pitch == old.pitch }) output.noteOff(0, old.pitch)
        }
        output.noteOn(0, pitch, velocity)
        val next = Voice(
            pitch = pitch,
            velocity = velocity,
            token = ++serial,
            beatGated = beatGated,
            releaseAt = if (beatGated) now + gateNanos.coerceAtLeast(0L) else null,
        )
        strings[string] = next
        return next
    }

    /**
     * When beat-gated and the voicing changes, all string voices are dropped and
     * their pitches stopped unless they are still held as notes.
     */
    fun prepareVoicing(next: List<Int?>, beatGated: Boolean, output: SynthBackend?) {
        if (beatGated && voicing != next) {
            // Distinct pitches are collected before clearing, so each is stopped at most once.
            for (pitch in strings.values.map { it.pitch }.toSet()) {
                strings.clear()
                if (pitch !in notes) output?.noteOff(0, pitch)
            }
        }
        voicing = next.toList()
    }

    /** Clears the release time of non-gated string voices so they sustain. */
    fun beginPhrase() {
        strings.replaceAll { _, voice ->
            if (voice.beatGated) voice else voice.copy(releaseAt = null)
        }
    }

    /** Schedules non-gated string voices to release after a short tail. */
    fun finishPhrase(now: Long) {
        strings.replaceAll { _, voice ->
            if (voice.beatGated) voice else voice.copy(releaseAt = now + ReleaseTailNanos)
        }
    }

    /**
     * Returns false and does nothing when the string has been struck again since this voice was
     * returned.
     */
    fun release(string: Int, voice: Voice, output: SynthBackend?): Boolean {
        val current = strings[string] ?: return false
        if (current.token != voice.token) return false
        strings.remove(string)
        if (voice.pitch !in notes && strings.values.none { it.pitch == voice.pitch }) {
            output?.noteOff(0, voice.pitch)
        }
        return true
    }

    fun releaseDue(now: Long, output: SynthBackend?) {
        // Due when now is at or past releaseAt. filterValues copies the map, so release can remove
        // entries during the loop.
        strings.filterValues { it.releaseAt?.let(now::compareTo)?.let { due -> due >= 0 } == true }
            .forEach { (string, voice) -> release(string, voice, output) }
    }

    /**
     * Re-sends every held note and string voice to output. When now is given,
     * voices already due are dropped first without sending note-offs.
     */
    fun replay(output: SynthBackend, now: Long? = null) {
        // Passing null output drops due voices without sending note-offs for them.
        now?.let { releaseDue(it, output = null) }
        notes.forEach { (pitch, velocity) -> output.noteOn(0, pitch, velocity) }
        strings.values.forEach { output.noteOn(0, it.pitch, it.velocity) }
    }

    fun stopAll(output: SynthBackend?) {
        notes.keys.forEach { output?.noteOff(0, it) }
        strings.values.forEach { output?.noteOff(0, it.pitch) }
        notes.clear()
        strings.clear()
        voicing = emptyList()
        // Controller 123 is the standard MIDI All Notes Off, which also catches notes this ledger
        // no longer tracks.
        output?.controlChange(0, 123, 0)
    }

    private companion object {
        /**
         * 180 ms.
         */
        const val ReleaseTailNanos = 180_000_000L
    }
}
