/*
 * Groups the equalizer bands with output and wet levels.
 */
package com.dorrafen.guitar.midi

data class D15EqValues(
    val bands: List<D15EqBand> = listOf(150, 350, 1000, 3000, 8000).map(::D15EqBand),
    val output: Int = 36,
    val wet: Int = 0,
) {
    val valid: Boolean
        get() = bands.size == 5 && bands.all { it.valid } && output in 0..36 && wet in 0..50
}
