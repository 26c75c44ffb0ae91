/*
 * Cold flow of play modes: each collect call starts a new collection of the upstream hardware
 * state, wrapping the caller's collector.
 */
package com.dorrafen.guitar.ui

import com.dorrafen.guitar.midi.D15HardwareState
import com.dorrafen.guitar.midi.HardwarePlayMode

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class HardwareModeFlow(private val upstream: Flow<D15HardwareState>) : Flow<HardwarePlayMode> {
    override suspend fun collect(collector: FlowCollector<HardwarePlayMode>) {
        upstream.collect(HardwareModeCollector(collector))
    }
}
