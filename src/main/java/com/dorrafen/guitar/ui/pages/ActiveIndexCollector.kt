package com.dorrafen.guitar.ui.pages

import com.dorrafen.guitar.song.SmartSongPageLayout
import kotlinx.coroutines.flow.FlowCollector

private class ActiveIndexCollector(
    private val downstream: FlowCollector<Int>,
    private val activations: List<SmartSongPracticeActivation>,
) : FlowCollector<Double> {
    /**
     * Each incoming beat becomes exactly one active index, emitted downstream in the same order.
     */
    override suspend fun emit(value: Double) {
        downstream.emit(
            SmartSongPageLayout.activeIndex(
                beat = value,
                activations = activations,
            ),
        )
    }
}
