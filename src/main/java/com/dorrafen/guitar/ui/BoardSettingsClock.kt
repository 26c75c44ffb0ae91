/*
 * Supplies board settings code with milliseconds since boot, counting deep sleep.
 */
package com.dorrafen.guitar.ui

import android.os.SystemClock

private object BoardSettingsClock : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
