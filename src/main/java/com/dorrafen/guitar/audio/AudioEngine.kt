package com.dorrafen.guitar.audio

fun songPlaybackRemainingDelayNanos(
    sequenceStartNanos: Long,
    stepIndex: Int,
    stepIntervalNanos: Long,
    nowNanos: Long
): Long {
    // Negative step or interval counts as zero; e.g. start 1000, step 3, interval 500 gives target
    // 2500.
    val targetNanos = sequenceStartNanos + stepIndex.coerceAtLeast(0) * stepIntervalNanos.coerceAtLeast(0L)
    // Never negative, so a late step (target 2500, now 2600) yields 0.
    return (targetNanos - nowNanos).coerceAtLeast(0L)
}
