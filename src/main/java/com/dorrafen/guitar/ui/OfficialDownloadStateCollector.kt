/*
 * Treats every download state emission as a signal to refresh the official song invitation; the
 * state itself is ignored.
 */
package com.dorrafen.guitar.ui

import com.dorrafen.guitar.song.D15OfficialSongDownload

import kotlinx.coroutines.flow.FlowCollector

internal class OfficialDownloadStateCollector(private val viewModel: AppViewModel) : FlowCollector<D15OfficialSongDownload.State> {
    override suspend fun emit(value: D15OfficialSongDownload.State) {
        viewModel.refreshOfficialSongInvitation()
    }
}
