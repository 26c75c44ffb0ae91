/*
 * A key to light, its phase, and an event ID; equality includes eventID.
 */
package com.dorrafen.guitar.midi

data class D15KeyGuidanceHint(
    val keyIndex: Int,
    val phase: D15KeyGuidancePhase,
    val eventID: String
)
