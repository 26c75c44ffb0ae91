/*
 * Wraps the model's reconnectAfterFirmwareUpdate call as a plain no-argument function.
 */
package com.dorrafen.guitar.ui

private class FirmwareReconnect(
    private val model: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        model.reconnectAfterFirmwareUpdate()
    }
}
