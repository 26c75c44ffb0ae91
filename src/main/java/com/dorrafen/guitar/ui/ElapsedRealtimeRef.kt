/*
 * File-private singleton exposing SystemClock.elapsedRealtime() milliseconds as a () -> Long.
 */
package com.dorrafen.guitar.ui

import android.os.SystemClock

private object ElapsedRealtimeRef : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
