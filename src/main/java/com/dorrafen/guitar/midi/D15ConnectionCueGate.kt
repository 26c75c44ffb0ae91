package com.dorrafen.guitar.midi

class D15ConnectionCueGate {
    private var transport: String? = null
    private var announced = false

    fun connectionChanged(next: String?): Boolean {
        if (next == transport) return false
        // A disconnect cue plays only if ready was announced for the transport being dropped.
        val playDisconnect = announced && next == null
        transport = next
        announced = false
        return playDisconnect
    }

    /** Returns true only the first time [session] matches the current transport since it last changed. */
    fun takeReady(session: String?): Boolean {
        if (session == null || session != transport || announced) return false
        announced = true
        return true
    }
}
