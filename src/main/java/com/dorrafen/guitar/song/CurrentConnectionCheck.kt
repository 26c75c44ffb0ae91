/*
 * Throws CancellationException unless the coroutine is active, the download's generation matches
 * expected, canUse() holds, and any stored connection is still current for its identity.
 */
package com.dorrafen.guitar.song

import java.util.concurrent.CancellationException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun checkCurrentConnection(
        expected: Long,
        download: D15OfficialSongDownload,
    ) {
        currentCoroutineContext().ensureActive()
        if (expected != download.generation || !download.canUse()) throw CancellationException()
        val stored = download.connection
        // A null connection passes; only a stored one is checked.
        if (stored != null && !download.identity.isCurrent(stored)) throw CancellationException()
    }
