package com.dorrafen.guitar.ui

import android.os.SystemClock

/**
 * Supplies smart song code with milliseconds since boot, counting deep sleep.
 */
private object SmartSongClock : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
