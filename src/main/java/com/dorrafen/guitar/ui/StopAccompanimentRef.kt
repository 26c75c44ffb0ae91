/*
 * File-private adapter that calls stop() on the bound accompaniment engine on each () -> Unit
 * invoke.
 */
package com.dorrafen.guitar.ui

import com.dorrafen.guitar.song.accompaniment.SmartSongAccompanimentEngine

private class StopAccompanimentRef(private val engine: SmartSongAccompanimentEngine) : () -> Unit {
    override fun invoke() = engine.stop()
}
