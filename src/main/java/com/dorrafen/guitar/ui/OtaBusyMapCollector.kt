package com.dorrafen.guitar.ui

import com.dorrafen.guitar.ota.D15OTASession
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each OTA session state to its busy flag.
 */
internal class OtaBusyMapCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<D15OTASession.State> {
    /**
     * Repeated busy values pass through as they are, with no deduplication here.
     */
    override suspend fun emit(value: D15OTASession.State) {
        collector.emit(value.busy)
    }
}
