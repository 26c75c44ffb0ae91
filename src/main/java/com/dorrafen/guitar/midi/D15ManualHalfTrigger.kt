package com.dorrafen.guitar.midi

data class D15ManualHalfTrigger(
    val chordIndex: Int,
    val style: HardwarePlayStyle,
    val secondHalf: Boolean
) {
    /**
     * Values outside 0..31 give null, so chordIndex stays within 0..7. For example, 13 gives chord
     * 3, arpeggio, second half.
     */
    companion object {
        // Bits: chord index in bits 2+, bit 1 = strum, bit 0 = second half
        fun decode(value: Int): D15ManualHalfTrigger? = if (value !in 0..31) null else D15ManualHalfTrigger(
            value shr 2,
            if ((value and 2) == 0) HardwarePlayStyle.ARPEGGIO else HardwarePlayStyle.STRUM,
            (value and 1) != 0
        )
    }
}
