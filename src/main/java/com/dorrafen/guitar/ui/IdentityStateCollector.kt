/*
 * Applies each identity session state to the connection feedback, the OTA updater, peripheral
 * authorization and the song invitation, then logs the state. The transport token is read once, so
 * every call made for one state gets the same value.
 */
package com.dorrafen.guitar.ui

import android.util.Log
import com.dorrafen.guitar.identity.D15IdentitySession
import com.dorrafen.guitar.ota.D15OTARelease
import com.dorrafen.guitar.midi.D15DeviceFeedback
import kotlinx.coroutines.flow.FlowCollector

internal class IdentityStateCollector(
    private val model: AppViewModel,
) : FlowCollector<D15IdentitySession.State> {
    override suspend fun emit(value: D15IdentitySession.State) {
        val transportToken = model.otaTransportToken()
        model.connectionFeedback.connection(
            token = transportToken,
            announceDisconnect = model.foreground && !model.otaBusy,
        )
        // Ready feedback needs an allowed identity, an idle OTA updater and a foreground app. The
        // flash is sent only when the firmware reports hardware 4, and never when the firmware is
        // null.
        if (value.allowed && !model.otaBusy && model.foreground) {
            model.connectionFeedback.ready(transportToken) {
                if (value.firmware?.hardware == 4) {
                    model.sendIdentityFrame(D15DeviceFeedback.connectionFlash())
                }
            }
        }
        model.otaUpdater.connectionChanged(D15OTARelease.connection(value, transportToken))
        model.syncPeripheralAuthorization()
        model.refreshOfficialSongInvitation()
        Log.i(
            "D15Identity",
            "${value.transport}: ${value.title}; allowed=${value.allowed}; verified=${value.verified}; firmware=${value.firmware}; mac=${value.mac}; ${value.detail}",
        )
    }
}
