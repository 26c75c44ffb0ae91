/*
 * Turns a flow of online library states into a flow of their revision numbers. It emits one number
 * per upstream state and keeps repeated values.
 */
package com.dorrafen.guitar.ui

import com.dorrafen.guitar.song.D15OnlineLibrary
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class RevisionFlow(
    private val upstream: Flow<D15OnlineLibrary.State>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(RevisionCollector(collector))
    }
}
