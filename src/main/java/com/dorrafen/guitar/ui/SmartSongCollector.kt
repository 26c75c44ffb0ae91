/*
 * Keeps the smart song accompaniment and hardware in step with a stream of song and sound font
 * pairs. A null song tears the setup down. A song that is a different object from the last
 * prepared one gets full preparation. A repeat of the same object only pushes the new sound font
 * settings. The last prepared song is held between emissions, so one instance carries that state
 * across its whole collection.
 */
package com.dorrafen.guitar.ui

import com.dorrafen.guitar.song.Song

import kotlinx.coroutines.flow.FlowCollector

internal class SmartSongCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<Pair<Song?, Triple<String, Int, Pair<String, Int?>>>> {
    /**
     * Compared by identity, so an equal but newly built Song object is still prepared again.
     */
    private var preparedSong: Song? = null

    override suspend fun emit(value: Pair<Song?, Triple<String, Int, Pair<String, Int?>>>) {
        val song = value.first
        val soundFonts = value.second
        if (song == null) {
            // Cleared first so the next non-null song is always treated as new.
            preparedSong = null
            viewModel.hardware.setSmartSongExpressionBars(emptyList())
            viewModel.smartSongAccompaniment.shutdown()
            viewModel.hardware.setSmartSongGuitarPitchCorrection(0)
            viewModel.songPractice.setUsesExternalAutomaticGuitarTransport(false)
        } else if (song !== preparedSong) {
            preparedSong = song
            viewModel.hardware.setSmartSongExpressionBars(song.bars)
            viewModel.smartSongAccompaniment.prepare(
                song,
                soundFonts.first,
                soundFonts.second,
                soundFonts.third.first,
                soundFonts.third.second,
            )
            // The capo offset is relative to the song, e.g. current capo 2 with song capo 0 gives
            // 2.
            viewModel.smartSongAccompaniment.setRelativeCapo(
                viewModel.songPractice.currentCapo.value - song.capo
            )
            val corrections = viewModel.songPractice.currentGuitarPitchCorrections.value
            viewModel.smartSongAccompaniment.setGuitarPitchCorrection(corrections.source)
            viewModel.hardware.setSmartSongGuitarPitchCorrection(corrections.custom)
            viewModel.songPractice.refreshExternalTransport(
                viewModel.smartSongAccompaniment.ownsAutomaticPlaybackTransport,
                true,
            )
        } else {
            // Same song object again, so only the sound fonts may have changed and preparation is
            // skipped.
            viewModel.smartSongAccompaniment.updateSoundFonts(
                soundFonts.first,
                soundFonts.second,
                soundFonts.third.first,
                soundFonts.third.second,
            )
        }
    }
}
