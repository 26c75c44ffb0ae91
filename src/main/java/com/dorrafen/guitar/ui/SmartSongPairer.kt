/*
 * Packs the song and the sound font triple into one pair without altering either, the shape
 * SmartSongCollector takes.
 */
package com.dorrafen.guitar.ui

import com.dorrafen.guitar.song.Song

internal class SmartSongPairer : suspend (Song?, Triple<String, Int, Pair<String, Int?>>) -> Pair<Song?, Triple<String, Int, Pair<String, Int?>>> {
    override suspend operator fun invoke(
        song: Song?,
        soundFonts: Triple<String, Int, Pair<String, Int?>>,
    ): Pair<Song?, Triple<String, Int, Pair<String, Int?>>> = song to soundFonts
}
