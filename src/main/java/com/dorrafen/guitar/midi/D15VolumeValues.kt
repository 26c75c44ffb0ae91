/*
 * Holds a volume step and gain list, defaulting to step 3 and D15SpeakerVolumeFrame.defaults.
 */
package com.dorrafen.guitar.midi

data class D15VolumeValues(
    val step: Int = 3,
    val gains: List<Int> = D15SpeakerVolumeFrame.defaults,
)
