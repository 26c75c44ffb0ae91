package com.dorrafen.guitar.song

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun D15OnlineLibrary.reportProgress(
    current: Long,
    received: Int,
    total: Int,
) {
    withContext(Dispatchers.Main.immediate) {
        // Updates from a superseded generation are dropped, so stale loads never overwrite
        // progress.
        if (current == generation) {
            mutable.value = state.value.copy(progress = received.toFloat() / total)
        }
    }
}
