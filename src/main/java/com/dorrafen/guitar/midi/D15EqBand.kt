/*
 * Holds one equalizer band; valid bounds frequency, gain and q.
 */
package com.dorrafen.guitar.midi

data class D15EqBand(
    val frequency: Int,
    val gain: Int = 24,
    val q: Int = 10,
) {
    val valid: Boolean get() = frequency in 60..12000 && gain in 0..36 && q in 5..40
}
