/*
 * Handles each change of the OTA busy flag. Authorization and the song invitation are refreshed
 * every time, and the remaining steps run only after an update stops being busy.
 */
package com.dorrafen.guitar.ui

import com.dorrafen.guitar.midi.D15DeviceFeedback
import com.dorrafen.guitar.midi.D15HardwareCommand
import kotlinx.coroutines.flow.FlowCollector

internal class OtaBusyCollector(
    private val model: AppViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        model.syncPeripheralAuthorization()
        model.refreshOfficialSongInvitation()
        if (value) return
        if (model.foreground && model.identity.state.value.allowed) {
            model.connectionFeedback.ready(model.otaTransportToken()) {
                // Firmware is read again inside the ready callback, so it reflects the identity
                // state at the moment the callback runs.
                val board = model.identity.state.value.firmware
                if (board?.hardware == 4) {
                    model.sendIdentityFrame(D15DeviceFeedback.connectionFlash())
                }
            }
        }
        model.smartSongSpeaker.setActive(model.songPlayerActive)
        if (model.identity.state.value.allowed) {
            model.sendActiveCommand(D15HardwareCommand.RequestState)
        }
    }
}
