/*
 * Gathers render and write times for each block written to an AudioTrack and logs averages,
 * maxima, estimated queued frames and underruns at most once a second under
 * D15PerformanceTrace.TAG. The constructor logs the track's setup once. The caller reports every
 * write through wrote. Window counters reset after each report, while submittedFrames and head
 * tracking keep running.
 */
package com.dorrafen.guitar.audio

import android.media.AudioTrack
import android.util.Log

class D15AudioOutputTrace(
    private val track: AudioTrack,
    renderFrames: Int,
) {
    private val sampleRate = track.sampleRate
    private var reportedAt = System.nanoTime()
    private var blocks = 0L
    private var renderNanos = 0L
    private var writeNanos = 0L
    private var maxRenderNanos = 0L
    private var maxWriteNanos = 0L
    private var submittedFrames = 0L
    private var previousHead = 0L
    private var headEpoch = 0L

    init {
        Log.d(
            D15PerformanceTrace.TAG,
            "output_start session=${track.audioSessionId} sample_rate=$sampleRate " +
                "render_frames=$renderFrames buffer_frames=${track.bufferSizeInFrames} " +
                "capacity_frames=${track.bufferCapacityInFrames} " +
                "performance_mode=${track.performanceMode} route_type=${track.routedDevice?.type}"
        )
    }

    fun wrote(renderDuration: Long, writeDuration: Long, samplesWritten: Int) {
        // Frames are counted as samples/2, assuming two interleaved samples per frame, so 960
        // samples add 480. Zero or negative write results add nothing.
        if (samplesWritten > 0) submittedFrames += (samplesWritten / 2).toLong()
        blocks++
        renderNanos += renderDuration
        writeNanos += writeDuration
        maxRenderNanos = maxOf(maxRenderNanos, renderDuration)
        maxWriteNanos = maxOf(maxWriteNanos, writeDuration)
        val now = System.nanoTime()
        // Within the one-second window the counters keep adding up and nothing is logged; blocks
        // is at least 1 here, so the averages never divide by zero.
        if (now - reportedAt < 1_000_000_000L) return
        // The head position is read as an unsigned 32-bit count; a drop below the previous reading
        // adds 2^32 to headEpoch.
        val head = track.playbackHeadPosition.toLong() and 0xffff_ffffL
        if (head < previousHead) headEpoch += 1L shl 32
        previousHead = head
        // Queued frames are submitted minus played, floored at 0; e.g. 4800 frames at 48000 Hz log
        // 100000 us.
        val queuedFrames = (submittedFrames - (headEpoch + head)).coerceAtLeast(0L)
        Log.d(
            D15PerformanceTrace.TAG,
            "output session=${track.audioSessionId} mono_ns=$now " +
                "render_avg_us=${renderNanos / blocks / 1_000L} " +
                "render_max_us=${maxRenderNanos / 1_000L} " +
                "write_avg_us=${writeNanos / blocks / 1_000L} " +
                "write_max_us=${maxWriteNanos / 1_000L} " +
                "queued_frames=$queuedFrames queued_est_us=${queuedFrames * 1_000_000L / sampleRate} " +
                "underruns=${track.underrunCount} last_write=$samplesWritten " +
                "route_type=${track.routedDevice?.type}"
        )
        reportedAt = now
        blocks = 0L
        renderNanos = 0L
        writeNanos = 0L
        maxRenderNanos = 0L
        maxWriteNanos = 0L
    }
}
