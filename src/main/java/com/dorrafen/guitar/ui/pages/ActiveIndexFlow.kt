package com.dorrafen.guitar.ui.pages

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class ActiveIndexFlow(
    private val source: Flow<Double>,
    private val activations: List<SmartSongPracticeActivation>,
) : Flow<Int> {
    /**
     * Every collect starts a fresh source collection, mapping each beat through the same
     * activations.
     */
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(
            ActiveIndexCollector(
                downstream = collector,
                activations = activations,
            ),
        )
    }
}
