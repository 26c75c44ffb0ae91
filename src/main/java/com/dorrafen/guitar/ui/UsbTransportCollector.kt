/*
 * Passes each emitted boolean straight to the BLE manager as the USB transport active state.
 */
package com.dorrafen.guitar.ui

import kotlinx.coroutines.flow.FlowCollector

internal class UsbTransportCollector(private val viewModel: AppViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel.bleManager.setUSBTransportActive(value)
    }
}
