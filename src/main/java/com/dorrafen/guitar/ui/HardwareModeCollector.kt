/*
 * Unwraps each hardware state into its play mode and hands it to the downstream collector,
 * suspending until that collector returns.
 */
package com.dorrafen.guitar.ui

import com.dorrafen.guitar.midi.D15HardwareState
import com.dorrafen.guitar.midi.HardwarePlayMode

import kotlinx.coroutines.flow.FlowCollector

internal class HardwareModeCollector(private val downstream: FlowCollector<HardwarePlayMode>) :
    FlowCollector<D15HardwareState> {
    override suspend fun emit(value: D15HardwareState) {
        downstream.emit(value.mode)
    }
}
