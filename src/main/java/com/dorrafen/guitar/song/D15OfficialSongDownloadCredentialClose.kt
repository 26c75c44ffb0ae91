package com.dorrafen.guitar.song

/**
 * Suspends in the calling coroutine until the service's close returns.
 */
private suspend fun close(service: D15OfficialSongService) {
    service.close()
}
