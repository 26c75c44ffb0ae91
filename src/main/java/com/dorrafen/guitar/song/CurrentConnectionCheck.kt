package com.dorrafen.guitar.song

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal class CurrentConnectionCheck(
        private val expected: Long,
        private val download: D15OfficialSongDownload,
    ) : suspend CoroutineScope.() -> Unit {
        override suspend fun invoke(scope: CoroutineScope) {
            scope.coroutineContext.ensureActive()
            // A bumped generation or unusable download means this caller is stale, so it cancels.
            if (expected != download.generation || !download.canUse()) throw CancellationException()
            val stored = download.connection
            // A null stored connection passes; only a stored one must still match identity.
            if (stored != null && !download.identity.isCurrent(stored)) throw CancellationException()
        }
    }
