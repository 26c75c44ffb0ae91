/*
 * Turns SynthBackend calls into raw MIDI byte messages for the shared Sonivox driver. start
 * registers this instance with SharedSonivoxHost and stop unregisters it. The acquired flag gates
 * both the ready callback and every send, so nothing is written after stop.
 */
package com.dorrafen.guitar.audio

import android.util.Log

class SonivoxBackend : SynthBackend {
    @Volatile
    private var acquired = false

    override val ready: Boolean
        get() = acquired && SharedSonivoxHost.ready

    override fun start(onReady: () -> Unit, onFailure: (String) -> Unit) {
        if (acquired) return
        // The shared host starts the driver once and calls back every
        // registered client when it is ready.
        acquired = true
        // The host may call this later, from the driver's callback. Checking acquired again keeps
        // a backend that was stopped in the meantime from reporting ready.
        SharedSonivoxHost.acquire(this) {
            if (acquired) {
                Log.d(TAG, "Sonivox synthesizer client ready")
                onReady()
            }
        }
    }

    override fun stop() {
        if (acquired) SharedSonivoxHost.release(this)
        acquired = false
        Log.d(TAG, "Sonivox backend stopped")
    }

    override fun programChange(chan: Int, program: Int) =
        send(0xC0 or chan, program and 0x7F)

    override fun noteOn(chan: Int, key: Int, vel: Int) {
        val call = D15PerformanceTrace.synthStarted("Sonivox")
        try {
            send(0x90 or chan, key, vel)
        } finally {
            D15PerformanceTrace.synthFinished(call)
        }
    }

    override fun noteOff(chan: Int, key: Int) =
        send(0x80 or chan, key, 0)

    override fun controlChange(chan: Int, ctrl: Int, value: Int) =
        send(0xB0 or chan, ctrl, value)

    override fun pitchBend(chan: Int, value: Int) {
        // The 14-bit bend is split into a low 7-bit byte and a high 7-bit byte; for example, 8192
        // gives 0 and 64.
        val clamped = value.coerceIn(0, 0x3FFF)
        send(0xE0 or chan, clamped and 0x7F, (clamped shr 7) and 0x7F)
    }

    private fun send(vararg data: Int) {
        if (!acquired) return
        SharedSonivoxHost.send(
            ByteArray(data.size) { i -> data[i].toByte() },
        )
    }

    companion object {
        private const val TAG = "SonivoxBackend"
    }
}
