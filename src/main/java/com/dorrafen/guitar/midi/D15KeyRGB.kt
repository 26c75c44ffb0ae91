/*
 * Colour channels; palette values up to 255 are sent as 14-bit pairs.
 */
package com.dorrafen.guitar.midi

data class D15KeyRGB(val red: Int, val green: Int, val blue: Int)
