package com.dorrafen.guitar.audio

import kotlin.math.ceil

/**
 * The part of a follow-mode pattern an authorized duration allows. Steps are timed as in
 * AudioEngine.playSongChord: one step is 30 / bpm s, one step a beat in x/8 and two in x/4.
 * stepCount is at least 1 and at most fallbackTotalSteps, the pattern's own length.
 */
class FollowPlaybackWindow(
    authorizedDurationBeats: Double,
    beatUnit: Int,
    bpm: Int,
    fallbackTotalSteps: Int,
) {
    private val stepsPerTimelineBeat = if (beatUnit == 8) 1.0 else 2.0
    private val stepIntervalNanos = (30.0 / bpm.coerceAtLeast(1) * 1_000_000_000.0).toLong()

    // The 1e-7 tolerance stops float noise adding a step.
    val stepCount: Int = ceil(authorizedDurationBeats * stepsPerTimelineBeat - 1e-7).toInt()
        .coerceIn(1, fallbackTotalSteps.coerceAtLeast(1))

    val durationNanos: Long = (authorizedDurationBeats * stepsPerTimelineBeat * stepIntervalNanos).toLong()
}
