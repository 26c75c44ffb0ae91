/*
 * Plays notes on a synth backend that is loaded asynchronously for the selected palette preset,
 * and publishes status text as a StateFlow. prepare() reuses the current backend when only the
 * bank or program changes inside the same sound font, and otherwise cancels any pending load and
 * starts a new one. Held notes are recorded even while no backend exists and are sounded again
 * once a load succeeds. A generation counter lets late load callbacks find out that they are
 * stale. Every public method and the load callback synchronize on the instance.
 */
package com.dorrafen.guitar.audio

import com.dorrafen.guitar.midi.D15PalettePreset
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class D15PaletteVoicePlayer(
    private val load: (String, (Result<SynthBackend>) -> Unit) -> SynthLoadRequest,
) {
    private var preset: D15PalettePreset? = null
    /**
     * Raised by each new load and by reset(); a callback whose captured token no longer matches
     * throws its backend away.
     */
    private var generation = 0L
    private var loading: SynthLoadRequest? = null
    private var backend: SynthBackend? = null
    /**
     * Maps each held MIDI note to its velocity, so notes pressed during a load can be started on
     * the new backend.
     */
    private val held = mutableMapOf<Int, Int>()
    private val _status = MutableStateFlow("等待吉他音色")
    val status: StateFlow<String> = _status.asStateFlow()

    @Synchronized
    fun prepare(next: D15PalettePreset) {
        val same = preset == next
        // Repeated calls with the same preset do nothing while a load is pending or the backend is
        // ready.
        if (same && (loading != null || backend?.ready == true)) return
        val previous = preset
        if (previous != next) stopNotes()
        preset = next
        val existing = backend
        // Fast path example: two presets in one sound font that differ only in program switch over
        // without a reload.
        if (existing?.ready == true &&
            previous?.soundFont == next.soundFont &&
            existing.hasPreset(next.phoneBank, next.program) &&
            existing.selectPreset(0, next.phoneBank, next.program)
        ) {
            _status.value = next.name
            return
        }
        loading?.cancel()
        backend?.stop()
        backend = null
        val token = ++generation
        _status.value = "正在加载吉他音色…"
        // Set when the callback has already run before load() returned.
        var completed = false
        val request = load(next.soundFont) { result ->
            synchronized(this) {
                completed = true
                val loaded = result.getOrNull()
                // A stale or superseded result is stopped here so that its backend is not leaked.
                if (token != generation || preset != next) { loaded?.stop(); return@synchronized }
                loading = null
                if (loaded != null && loaded.hasPreset(next.phoneBank, next.program) && loaded.selectPreset(0, next.phoneBank, next.program)) {
                    backend = loaded
                    // Each held note is turned off and on again, which retriggers it at its
                    // recorded velocity.
                    held.forEach { (note, velocity) ->
                        loaded.noteOff(0, note)
                        loaded.noteOn(0, note, velocity)
                    }
                    _status.value = next.name
                } else {
                    loaded?.stop()
                    // After a failed load, held notes are forgotten, so stale notes will not sound
                    // later.
                    held.clear()
                    _status.value = "音色加载失败，请重新选择音色后重试"
                }
            }
        }
        // If load() ran the callback on this thread before returning, the callback has already
        // cleared loading, and keeping the request would make it look pending.
        loading = if (!completed) request else null
    }

    @Synchronized
    fun noteOn(note: Int, velocity: Int) {
        // Notes must be 0–127 and velocity 1–127; a velocity of 0 is ignored here rather than
        // treated as a release.
        if (note !in 0..127 || velocity !in 1..127 || preset == null) return
        held[note] = velocity
        backend?.apply { noteOff(0, note); noteOn(0, note, velocity) }
    }

    @Synchronized
    fun noteOff(note: Int) {
        held.remove(note)
        backend?.noteOff(0, note)
    }

    @Synchronized
    fun stopNotes() {
        held.clear()
        // Sustain pedal, all notes off, all sound off
        listOf(64, 123, 120)
            .forEach { backend?.controlChange(0, it, 0) }
    }

    @Synchronized
    fun reset() {
        // The bump makes an in-flight callback discard its result even when cancel() does not stop
        // it.
        generation += 1
        loading?.cancel()
        loading = null
        stopNotes()
        backend?.stop()
        backend = null
        preset = null
    }
}
