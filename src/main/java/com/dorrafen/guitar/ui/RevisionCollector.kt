package com.dorrafen.guitar.ui

import com.dorrafen.guitar.song.D15OnlineLibrary
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each online library state to its revision number.
 */
internal class RevisionCollector(
    private val collector: FlowCollector<Int>,
) : FlowCollector<D15OnlineLibrary.State> {
    /**
     * Emits the revision for every state, so equal revisions can repeat downstream.
     */
    override suspend fun emit(value: D15OnlineLibrary.State) {
        collector.emit(value.revision)
    }
}
