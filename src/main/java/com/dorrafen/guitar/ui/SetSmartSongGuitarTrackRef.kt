/*
 * File-private adapter that maps (Boolean, Float) -> Unit onto controller.setSmartSongGuitarTrack,
 * passing enabled first, then level.
 */
package com.dorrafen.guitar.ui

import com.dorrafen.guitar.midi.D15HardwareController

private class SetSmartSongGuitarTrackRef(private val controller: D15HardwareController) :
    (Boolean, Float) -> Unit {
    override fun invoke(enabled: Boolean, level: Float) =
        controller.setSmartSongGuitarTrack(enabled, level)
}
