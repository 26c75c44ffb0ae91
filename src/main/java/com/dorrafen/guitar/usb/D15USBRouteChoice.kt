package com.dorrafen.guitar.usb

class D15USBRouteChoice {
  var prefersBluetooth = false
    private set
  var devices = emptySet<Int>()
    private set

  fun useBluetooth() { prefersBluetooth = true }

  fun useUSB() { prefersBluetooth = false }

  // A newly attached device switches the route back to USB.
  fun observe(available: Set<Int>) {
    // A removal alone keeps the Bluetooth preference; only unseen ids reset it.
    if ((available - devices).isNotEmpty()) prefersBluetooth = false
    devices = available
  }
}
