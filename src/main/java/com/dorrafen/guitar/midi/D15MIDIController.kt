/*
 * Integer codes grouped in one object; BPM uses two codes, low 43 and high 48.
 */
package com.dorrafen.guitar.midi

object D15MIDIController {
    const val MODE = 40
    const val STYLE = 41
    const val CAPO = 42
    const val BPM_LOW = 43
    const val BPM_HIGH = 48
    const val CHORD_BANK = 44
    const val CURRENT_CHORD = 47
    const val RHYTHM = 46
    const val STATE_REQUEST = 45
    const val MANUAL_HALF = 49
    const val MANUAL_HALF_CAPABILITY = 50
}
