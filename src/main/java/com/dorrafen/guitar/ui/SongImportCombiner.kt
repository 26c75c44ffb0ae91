package com.dorrafen.guitar.ui

import com.dorrafen.guitar.ota.D15OTAUpdater
import com.dorrafen.guitar.song.SongImportProgress
import com.dorrafen.guitar.song.SongListItem

internal class SongImportCombiner :
    suspend (List<SongListItem>, List<SongListItem>, SongImportProgress, D15OTAUpdater.Download) -> Unit {
    /**
     * Returns Unit for every set of inputs, so downstream gets one tick per change and no payload.
     */
    override suspend operator fun invoke(
        songs: List<SongListItem>,
        invitation: List<SongListItem>,
        importProgress: SongImportProgress,
        downloadState: D15OTAUpdater.Download,
    ) {
        /* Only signals that one of the combined flows changed; the values themselves are unused. */
    }
}
