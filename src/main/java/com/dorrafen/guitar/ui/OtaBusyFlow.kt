/*
 * Turns a flow of OTA session states into a flow of their busy flags, emitting one flag per
 * upstream state.
 */
package com.dorrafen.guitar.ui

import com.dorrafen.guitar.ota.D15OTASession
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class OtaBusyFlow(
    private val upstream: Flow<D15OTASession.State>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(OtaBusyMapCollector(collector))
    }
}
