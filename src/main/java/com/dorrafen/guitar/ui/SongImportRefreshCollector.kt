/*
 * Refreshes the official song invitation each time the combined import signal emits its Unit
 * value.
 */
package com.dorrafen.guitar.ui

import kotlinx.coroutines.flow.FlowCollector

internal class SongImportRefreshCollector(private val viewModel: AppViewModel) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        viewModel.refreshOfficialSongInvitation()
    }
}
