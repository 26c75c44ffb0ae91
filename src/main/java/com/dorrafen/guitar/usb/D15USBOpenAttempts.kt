/*
 * Caps open attempts per device id at three: begin records one, canRetry only checks, and retain
 * forgets ids not passed in.
 */
package com.dorrafen.guitar.usb

class D15USBOpenAttempts {
  private val counts = mutableMapOf<Int, Int>()

  // Each device may be opened at most 3 times.
  fun begin(id: Int): Boolean {
    val count = counts[id] ?: 0
    if (count >= 3) return false
    counts[id] = count + 1
    return true
  }

  fun canRetry(id: Int): Boolean =
      (counts[id] ?: 0) < 3

  fun retain(ids: Set<Int>) {
    // Forgotten ids restart at zero attempts.
    counts.keys.retainAll(ids)
  }

  fun reset() {
    counts.clear()
  }
}
