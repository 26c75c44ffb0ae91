/*
 * Models hardware commands as a sealed set of variants, and toMIDIControlChanges turns each into
 * (controller, value) control-change pairs. Every variant yields one pair, except SetBPM, which is
 * split across two controllers.
 */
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
     * The when is exhaustive over the sealed subclasses, so a new command will not compile until
     * it gets a branch here. Capo is clamped to 0..12.
     */
    fun toMIDIControlChanges(): List<Pair<Int, Int>> = when (this) {
        is SetMode   -> listOf(D15MIDIController.MODE to mode.ccValue)
        is SetStyle  -> listOf(D15MIDIController.STYLE to style.ccValue)
        is SetCapo   -> listOf(D15MIDIController.CAPO to capo.coerceIn(0, 12))
        is SetBPM    -> {
            // Clamping to 40..180 keeps the high part to one bit. Since control-change values hold
            // only 7 bits, 150 is sent as high 1 ((150 shr 7) and 1) and low 22 (150 and 0x7F),
            // and 1*128+22 gives 150 again.
            val safe = bpm.coerceIn(40, 180)
            listOf(
                D15MIDIController.BPM_HIGH to ((safe shr 7) and 0x01),  // MSB
                D15MIDIController.BPM_LOW to (safe and 0x7F)           // LSB
            )
        }
        is SetChordBank -> listOf(D15MIDIController.CHORD_BANK to bank.ccValue)
        is SetRhythm -> listOf(D15MIDIController.RHYTHM to rhythm.ccValue)
        is RequestState -> listOf(D15MIDIController.STATE_REQUEST to 1)
    }
}
