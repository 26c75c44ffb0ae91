/*
 * Eight colours, one for each key index from 0 to 7; the sender takes entry keyIndex and sends
 * each channel as two 7-bit bytes.
 */
package com.dorrafen.guitar.midi

object D15KeyPalette {
    val colors: List<D15KeyRGB> = listOf(
        D15KeyRGB(0x86, 0xB5, 0xDF),
        D15KeyRGB(0x48, 0xB2, 0xB2),
        D15KeyRGB(0x88, 0x93, 0x4F),
        D15KeyRGB(0xFB, 0x9B, 0x2D),
        D15KeyRGB(0xA9, 0x4C, 0x93),
        D15KeyRGB(0x35, 0x70, 0xB4),
        D15KeyRGB(0xF8, 0x68, 0x60),
        D15KeyRGB(0x8F, 0x22, 0x35),
    )
}
