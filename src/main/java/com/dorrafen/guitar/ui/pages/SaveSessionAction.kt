/*
 * Exposes the session's save call as a parameterless function value.
 */
package com.dorrafen.guitar.ui.pages

import com.dorrafen.guitar.midi.D15DeviceSettingsSession

internal class SaveSessionAction(private val session: D15DeviceSettingsSession<*>) : () -> Unit {
    override fun invoke() = session.save()
}
