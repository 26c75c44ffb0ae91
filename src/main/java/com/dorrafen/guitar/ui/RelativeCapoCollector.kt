/*
 * Makes each emitted capo relative to the loaded song's capo, e.g. 3 against song capo 1 gives 2.
 */
package com.dorrafen.guitar.ui

import kotlinx.coroutines.flow.FlowCollector

internal class RelativeCapoCollector(private val viewModel: AppViewModel) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // With no song loaded, the fallback subtracts the value from itself, so the relative capo
        // becomes 0.
        viewModel.smartSongAccompaniment.setRelativeCapo(
            value - (viewModel.songPractice.song.value?.capo ?: value)
        )
    }
}
