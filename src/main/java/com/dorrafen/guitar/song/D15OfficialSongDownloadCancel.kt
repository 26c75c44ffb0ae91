package com.dorrafen.guitar.song

/**
 * Suspends in the calling coroutine until the given service's close returns.
 */
private suspend fun close(closing: D15OfficialSongService) {
    closing.close()
}
