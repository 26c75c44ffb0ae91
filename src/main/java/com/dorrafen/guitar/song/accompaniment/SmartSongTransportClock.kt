/*
 * Tracks the playback position in timeline beats from caller-supplied nanosecond times, the bpm,
 * and a fixed ratio of performance beats per timeline beat. begin stores an anchor (beat and time)
 * and starts running. currentBeat then extrapolates from that anchor and clamps the result between
 * the anchor and the end beat. setBpm re-anchors at the current beat, while holdAtBoundary, freeze
 * and stop halt the clock and keep a frozen beat that currentBeat returns while stopped. Every
 * method is synchronized on the instance, so calls from different threads see one consistent
 * state.
 */
package com.dorrafen.guitar.song.accompaniment

class SmartSongTransportClock(
    private val performanceBeatsPerTimelineBeat: Double,
) {
    init {
        require(performanceBeatsPerTimelineBeat.isFinite() && performanceBeatsPerTimelineBeat > 0.0)
    }

    private var mode: SmartSongTransportMode? = null
    private var bpm: Int = 75
    private var anchorTimelineBeat: Double = 0.0
    private var anchorNanos: Long = 0L
    private var endTimelineBeat: Double = 0.0
    private var frozenTimelineBeat: Double? = null
    private var running: Boolean = false

    @Synchronized
    fun begin(
        mode: SmartSongTransportMode,
        bpm: Int,
        startTimelineBeat: Double,
        endTimelineBeat: Double,
        nowNanos: Long,
    ) {
        require(startTimelineBeat.isFinite() && endTimelineBeat > startTimelineBeat)
        this.mode = mode
        this.bpm = bpm.coerceIn(40, 180)
        anchorTimelineBeat = startTimelineBeat
        anchorNanos = nowNanos
        this.endTimelineBeat = endTimelineBeat
        frozenTimelineBeat = null
        running = true
    }

    @Synchronized
    fun currentBeat(nowNanos: Long): Double? {
        // While stopped, the frozen beat is returned if there is one; a clock that is stopped
        // without a frozen beat, such as one never begun, yields null.
        frozenTimelineBeat?.takeIf { !running }?.let { return it }
        if (!running) return null
        val elapsedSeconds = (nowNanos - anchorNanos).coerceAtLeast(0L) / 1_000_000_000.0
        val beat = anchorTimelineBeat + elapsedSeconds * timelineBeatsPerSecond()
        return beat.coerceIn(anchorTimelineBeat, endTimelineBeat)
    }

    @Synchronized
    fun holdAtBoundary(beat: Double = endTimelineBeat) {
        val clamped = beat.coerceIn(anchorTimelineBeat, endTimelineBeat)
        anchorTimelineBeat = clamped
        frozenTimelineBeat = clamped
        running = false
    }

    @Synchronized
    fun setBpm(newBpm: Int, nowNanos: Long) {
        val current = currentBeat(nowNanos)
        bpm = newBpm.coerceIn(40, 180)
        if (running && current != null) {
            // Re-anchoring keeps the position continuous; without it, the new rate would be
            // applied to all the time since the old anchor, and the beat would jump.
            anchorTimelineBeat = current
            anchorNanos = nowNanos
        }
    }

    @Synchronized
    fun freeze(nowNanos: Long): SmartSongTransportSnapshot? {
        val activeMode = mode ?: return null
        val current = currentBeat(nowNanos) ?: return null
        running = false
        anchorTimelineBeat = current
        frozenTimelineBeat = current
        return SmartSongTransportSnapshot(activeMode, bpm, current, endTimelineBeat)
    }

    @Synchronized
    fun stop(nowNanos: Long): Double? {
        val current = currentBeat(nowNanos)
        running = false
        mode = null
        frozenTimelineBeat = current
        return current
    }

    @Synchronized fun isRunning(): Boolean = running
    @Synchronized fun endBeat(): Double = endTimelineBeat
    @Synchronized fun mode(): SmartSongTransportMode? = mode
    @Synchronized fun bpm(): Int = bpm

    /**
     * For example, 120 bpm with 2 performance beats per timeline beat gives 120 / 60 / 2 = 1
     * timeline beat per second.
     */
    @Synchronized
    fun timelineBeatsPerSecond(): Double =
        bpm.coerceIn(40, 180) / 60.0 / performanceBeatsPerTimelineBeat
}
