/*
 * Starting buffer is twice the larger of the device period (render size when not positive) and the
 * render size, capped at capacity; 192, 256, 4096 give 512.
 */
package com.dorrafen.guitar.audio

object D15AudioBufferPolicy {
    fun initialFrames(capacity: Int, devicePeriod: Int, renderFrames: Int): Int {
        require(capacity > 0 && renderFrames > 0)
        val target = maxOf(
            devicePeriod.takeIf { it > 0 } ?: renderFrames,
            renderFrames
        ).toLong() * 2
        return minOf(capacity.toLong(), target).toInt()
    }
}
