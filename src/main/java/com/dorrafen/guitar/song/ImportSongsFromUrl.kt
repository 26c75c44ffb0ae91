/*
 * Turns typed URL text into a prepared import through the remote-source preparer.
 */
package com.dorrafen.guitar.song

import com.dorrafen.guitar.song.importing.PreparedSongImport

internal suspend fun SongPracticeController.prepareUrlSource(
    urlText: String
): PreparedSongImport = importSourcePreparer.prepareRemoteSource(urlText)
