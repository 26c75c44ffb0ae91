/*
 * Projects each hardware state onto the guitar sound font name and program plus the accompaniment
 * sound font name and melody program. It then forwards that triple downstream.
 */
package com.dorrafen.guitar.ui

import com.dorrafen.guitar.midi.D15HardwareState

import kotlinx.coroutines.flow.FlowCollector

internal class SoundFontStateCollector(private val downstream: FlowCollector<Triple<String, Int, Pair<String, Int?>>>) :
    FlowCollector<D15HardwareState> {
    override suspend fun emit(value: D15HardwareState) {
        // The accompaniment melody program is nullable in this shape, while the guitar program is
        // not.
        downstream.emit(
            Triple(
                value.selectedSoundFontName,
                value.selectedGuitarProgram,
                value.accompanimentSoundFontName to value.accompanimentMelodyProgram
            )
        )
    }
}
