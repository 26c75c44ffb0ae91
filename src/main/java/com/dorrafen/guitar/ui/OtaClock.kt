package com.dorrafen.guitar.ui

import android.os.SystemClock

/**
 * Supplies OTA code with milliseconds since boot, counting deep sleep.
 */
private object OtaClock : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
