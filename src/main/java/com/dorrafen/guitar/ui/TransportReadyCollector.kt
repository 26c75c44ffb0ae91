/*
 * Reacts to BLE and USB connection changes by clearing the matching ready flag on loss and
 * reselecting the transport. It then tells the hardware whether any link is up.
 */
package com.dorrafen.guitar.ui

import kotlinx.coroutines.flow.FlowCollector

internal class TransportReadyCollector(private val viewModel: AppViewModel) :
    FlowCollector<Pair<Boolean, Boolean>> {
    override suspend fun emit(value: Pair<Boolean, Boolean>) {
        val bleConnected = value.first
        val usbAttached = value.second
        // Only a lost link clears its ready flag; a connected link leaves the flag unchanged.
        if (!bleConnected) viewModel.bleReady = false
        if (!usbAttached) viewModel.usbReady = false
        viewModel.selectTransport()
        viewModel.hardware.updateTransportConnection(bleConnected || usbAttached)
    }
}
