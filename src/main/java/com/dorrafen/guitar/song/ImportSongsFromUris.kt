/*
 * Turns picked URIs into a prepared import through the local-source preparer, as tree URIs are.
 */
package com.dorrafen.guitar.song

import android.net.Uri
import com.dorrafen.guitar.song.importing.PreparedSongImport

internal suspend fun SongPracticeController.prepareUriSources(
    uris: List<Uri>
): PreparedSongImport = importSourcePreparer.prepareLocalSources(uris)
