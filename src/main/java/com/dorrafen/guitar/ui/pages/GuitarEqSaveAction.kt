/*
 * Lets a session act as a () -> Unit callback, such as a click handler; each invoke goes through
 * callSave.
 */
package com.dorrafen.guitar.ui.pages

import com.dorrafen.guitar.midi.D15DeviceSettingsSession

/**
 * Bound reference to the session's save().
 */
internal class GuitarEqSaveAction(private val session: D15DeviceSettingsSession<*>) : () -> Unit {
    override fun invoke() {
        callSave()
    }

    fun callSave() {
        session.save()
    }
}
