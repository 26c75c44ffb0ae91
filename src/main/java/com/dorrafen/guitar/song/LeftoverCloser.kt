package com.dorrafen.guitar.song

import com.dorrafen.guitar.song.importing.PreparedSongImport

import kotlinx.coroutines.CoroutineScope

/**
 * Shaped as a launch block; it ignores the scope and only closes the leftover import.
 */
internal class LeftoverCloser(private val leftover: PreparedSongImport) : suspend CoroutineScope.() -> Unit {
        override suspend fun invoke(scope: CoroutineScope) = leftover.close()
    }
