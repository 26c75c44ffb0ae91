/*
 * Pairs four program numbers, 24 through 27, with display labels.
 */
package com.dorrafen.guitar.midi

val guitarProgramOptions = listOf(
    GuitarProgramOption(24, "尼龙吉他"),
    GuitarProgramOption(25, "钢弦吉他"),
    GuitarProgramOption(26, "爵士吉他"),
    GuitarProgramOption(27, "清音电吉他")
)
