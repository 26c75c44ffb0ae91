package com.dorrafen.guitar.midi

sealed class D15HardwareCommand {

    data class SetMode(val mode: HardwarePlayMode) : D15HardwareCommand()
    data class SetStyle(val style: HardwarePlayStyle) : D15HardwareCommand()
    data class SetCapo(val capo: Int) : D15HardwareCommand()
    data class SetBPM(val bpm: Int) : D15HardwareCommand()
    data class SetChordBank(val bank: ChordBank) : D15HardwareCommand()
    data class SetRhythm(val rhythm: HardwareRhythmPattern) : D15HardwareCommand()
    data object RequestState : D15HardwareCommand()

    /**
     * Each pair is controller number to value. Capo is clamped to 0..12.
     */
    fun toMIDIControlChanges(): List<Pair<Int, Int>> = when (this) {
        is SetMode   -> listOf(40 to mode.ccValue)
        is SetStyle  -> listOf(41 to style.ccValue)
        is SetCapo   -> listOf(42 to capo.coerceIn(0, 12))
        is SetBPM    -> {
            // BPM is clamped to 40..180, so the high part is only 0 or 1. For example, 150 sends
            // 48→1 and 43→22 (1×128+22).
            val safe = bpm.coerceIn(40, 180)
            listOf(
                48 to ((safe shr 7) and 0x01),  // MSB
                43 to (safe and 0x7F)           // LSB
            )
        }
        is SetChordBank -> listOf(44 to bank.ccValue)
        is SetRhythm -> listOf(46 to rhythm.ccValue)
        is RequestState -> listOf(45 to 1)
    }
}
