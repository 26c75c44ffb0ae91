/*
 * Chooses the follow play mode: the incoming mode passes through only when webling is true,
 * otherwise AUTO is returned.
 */
package com.dorrafen.guitar.ui

import com.dorrafen.guitar.midi.HardwarePlayMode

internal class FollowModeSelector : suspend (HardwarePlayMode, Boolean) -> HardwarePlayMode {
    override suspend operator fun invoke(mode: HardwarePlayMode, webling: Boolean): HardwarePlayMode {
        return if (webling) mode else HardwarePlayMode.AUTO
    }
}
