package com.dorrafen.guitar.midi

/**
 * Incoming MIDI events from the D-15: channel messages and SysEx messages.
 */
sealed interface D15IncomingMIDIEvent {
    data class Channel(
        val status: Int,
        val data1: Int,
        val data2: Int
    ) : D15IncomingMIDIEvent

    /**
     * Data-class equality compares this ByteArray by reference, not by content.
     */
    data class SysEx(
        val bytes: ByteArray
    ) : D15IncomingMIDIEvent
}
