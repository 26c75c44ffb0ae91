/*
 * Refreshes the official song invitation on each flag emission, whether the flag is true or false.
 */
package com.dorrafen.guitar.ui

import kotlinx.coroutines.flow.FlowCollector

internal class OfficialSongFlagCollector(private val viewModel: AppViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel.refreshOfficialSongInvitation()
    }
}
