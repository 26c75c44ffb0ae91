/*
 * Exposes the board settings' volume reset as a parameterless function value.
 */
package com.dorrafen.guitar.ui.pages

import com.dorrafen.guitar.midi.D15BoardSettings

internal class ResetVolumeAction(private val settings: D15BoardSettings) : () -> Unit {
    override fun invoke() = settings.resetVolume()
}
