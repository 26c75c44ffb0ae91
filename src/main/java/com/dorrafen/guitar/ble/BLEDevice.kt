/*
 * Value record for a BLE device's address, name, rssi and flag.
 */
package com.dorrafen.guitar.ble

data class BLEDevice(
    val address: String,
    val name: String,
    val rssi: Int,
    val isFromSystem: Boolean = false
)
