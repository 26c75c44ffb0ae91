/*
 * Pairs the BLE-connected and USB-attached flags unchanged, with BLE first and USB second.
 */
package com.dorrafen.guitar.ui

internal class TransportReadyCombiner : suspend (Boolean, Boolean) -> Pair<Boolean, Boolean> {
    override suspend operator fun invoke(bleConnected: Boolean, usbAttached: Boolean): Pair<Boolean, Boolean> {
        return bleConnected to usbAttached
    }
}
