/*
 * File-private adapter that forwards each (Int) -> Unit call to setBpm on the engine it was built
 * with.
 */
package com.dorrafen.guitar.ui

import com.dorrafen.guitar.song.accompaniment.SmartSongAccompanimentEngine

private class SetBpmRef(private val engine: SmartSongAccompanimentEngine) : (Int) -> Unit {
    override fun invoke(bpm: Int) = engine.setBpm(bpm)
}
