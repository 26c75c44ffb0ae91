/*
 * Flow of sound font settings derived from hardware state; each collect subscribes to the upstream
 * anew through a SoundFontStateCollector.
 */
package com.dorrafen.guitar.ui

import com.dorrafen.guitar.midi.D15HardwareState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SoundFontStateFlow(
    private val upstream: Flow<D15HardwareState>,
) : Flow<Triple<String, Int, Pair<String, Int?>>> {
    override suspend fun collect(collector: FlowCollector<Triple<String, Int, Pair<String, Int?>>>) {
        upstream.collect(SoundFontStateCollector(collector))
    }
}
