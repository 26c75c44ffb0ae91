/*
 * Prepares tree URIs for import through the local-source preparer, which is also used for picked
 * URIs.
 */
package com.dorrafen.guitar.song

import android.net.Uri
import com.dorrafen.guitar.song.importing.PreparedSongImport

internal suspend fun SongPracticeController.prepareTreeSources(
    uris: List<Uri>
): PreparedSongImport = importSourcePreparer.prepareLocalSources(uris)
