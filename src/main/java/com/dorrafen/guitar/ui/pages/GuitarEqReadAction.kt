/*
 * Lets a session act as a () -> Unit callback, such as a click handler; each invoke goes through
 * callRead.
 */
package com.dorrafen.guitar.ui.pages

import com.dorrafen.guitar.midi.D15DeviceSettingsSession

/**
 * Bound reference to the session's read().
 */
internal class GuitarEqReadAction(private val session: D15DeviceSettingsSession<*>) : () -> Unit {
    override fun invoke() {
        callRead()
    }

    fun callRead() {
        session.read()
    }
}
