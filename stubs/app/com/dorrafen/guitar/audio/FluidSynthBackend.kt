package com.dorrafen.guitar.audio

import android.util.Log
import java.io.File

/**
 * Stand-in for the native FluidSynth SoundFont synthesizer, which this project does not have.
 * It makes no sound: start reads the presets of the SoundFont at [path] with
 * SoundFontPresetCatalog and reports ready, or the read's failure; hasPreset and selectPreset
 * answer from those presets; the MIDI messages of its 16 channels are only logged.
 */
class FluidSynthBackend(private val path: String, private val framesPerBurst: Int) : SynthBackend {
    @Volatile private var presets: Set<Pair<Int, Int>>? = null
    private val banks = IntArray(16)

    override val ready: Boolean get() = presets != null

    override fun start(onReady: () -> Unit, onFailure: (String) -> Unit) {
        val read = runCatching { SoundFontPresetCatalog.read(File(path)) }
        read.onSuccess { list ->
            presets = list.map { it.bank to it.program }.toSet()
            Log.d(TAG, "loaded ${File(path).name}: ${list.size} presets, burst=$framesPerBurst")
            onReady()
        }.onFailure { onFailure(it.message ?: it.toString()) }
    }

    override fun hasPreset(bank: Int, program: Int): Boolean = presets?.contains(bank to program) == true

    override fun selectPreset(chan: Int, bank: Int, program: Int): Boolean {
        if (chan !in 0..15 || !hasPreset(bank, program)) return false
        banks[chan] = bank
        programChange(chan, program)
        return true
    }

    override fun noteOn(chan: Int, key: Int, vel: Int) = event("noteOn", chan, key, vel)
    override fun noteOff(chan: Int, key: Int) = event("noteOff", chan, key)
    override fun programChange(chan: Int, program: Int) = event("program", chan, banks.getOrElse(chan) { 0 }, program)
    override fun controlChange(chan: Int, ctrl: Int, value: Int) = event("cc", chan, ctrl, value)
    override fun pitchBend(chan: Int, value: Int) = event("bend", chan, value)

    override fun stop() {
        presets = null
    }

    private fun event(kind: String, chan: Int, vararg values: Int) {
        if (!ready || chan !in 0..15) return
        Log.v(TAG, "$kind $chan ${values.joinToString(" ")}")
    }

    private companion object {
        const val TAG = "FluidSynthBackend"
    }
}
