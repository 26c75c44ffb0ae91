/*
 * Forwards each hardware play mode it receives into the song practice follow setting, with no
 * filtering.
 */
package com.dorrafen.guitar.ui

import com.dorrafen.guitar.midi.HardwarePlayMode

import kotlinx.coroutines.flow.FlowCollector

internal class FollowModeCollector(private val viewModel: AppViewModel) : FlowCollector<HardwarePlayMode> {
    override suspend fun emit(value: HardwarePlayMode) {
        viewModel.songPractice.setFollowPlayMode(value)
    }
}
