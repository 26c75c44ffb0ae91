/*
 * After a delay, drops any pending manual half, stops the current follow roll, then applies the
 * hardware half.
 */
package com.dorrafen.guitar.song

import com.dorrafen.guitar.midi.D15ManualHalfTrigger
import kotlinx.coroutines.delay

internal suspend fun SongPracticeController.followHardwareHalfAfter(
    seconds: Double,
    trigger: D15ManualHalfTrigger
) {
    // Converts to milliseconds, at least 1: 0.0004 seconds gives 1 ms.
    delay((seconds * 1000.0).toLong().coerceAtLeast(1L))
    pendingManualHalf = null
    followTargetBeat?.let { stopFollowRoll(it) }
    followHardwareHalf(trigger)
}
