/*
 * Turns raw incoming packets into MIDI events, for either plain MIDI or BLE MIDI with its header
 * and timestamp bytes. Note off, note on and control change messages are emitted whole or through
 * running status. SysEx bytes gather in a buffer that lasts across parse calls, and a frame is
 * emitted only if it matches the fixed prefix and the size limits. A frame left open longer than
 * 200 ms is dropped, and reset clears any open frame.
 */
package com.dorrafen.guitar.midi

class D15IncomingMIDIParser(private val transport: Transport) {
    enum class Transport {
        PLAIN_MIDI,
        BLE_MIDI
    }

    /**
     * The open SysEx frame as unsigned byte values, kept between calls; null while no frame is
     * open.
     */
    private var sysExBuffer: MutableList<Int>? = null
    private var sysExStartedAtMs = 0L
    private val prefix = intArrayOf(0xF0, 0x7D, 0x15, 0x45)

    fun reset() {
        sysExBuffer = null
        sysExStartedAtMs = 0L
    }

    fun parse(bytes: ByteArray, receivedAtMs: Long = System.currentTimeMillis()): List<D15IncomingMIDIEvent> {
        if (bytes.isEmpty()) return emptyList()

        // A frame opened at 1000 ms is discarded if the next packet arrives at 1250 ms, before any
        // new byte is read.
        if (sysExBuffer != null && receivedAtMs - sysExStartedAtMs > 200) {
            reset()
        }

        val values = bytes.map { it.toInt() and 0xff }
        val events = mutableListOf<D15IncomingMIDIEvent>()
        // For BLE MIDI a leading byte with its high bit set is the packet header, so parsing
        // starts after it.
        var index = if (transport == Transport.BLE_MIDI && values[0] >= 0x80) 1 else 0
        var channelStatus: Int? = null

        while (index < values.size) {
            val value = values[index]

            // Inside an open frame, F7 has to close it rather than be skipped as a timestamp.
            if (sysExBuffer == null || value != 0xF7) {
                if (isTimestampBeforeEvent(values, index)) {
                    index += 1
                    continue
                }
            }

            if (value == 0xF0) {
                sysExBuffer = mutableListOf(value)
                sysExStartedAtMs = receivedAtMs
                index += 1
                continue
            }

            val frame = sysExBuffer
            if (frame != null) {
                if (value == 0xF7) {
                    frame += value
                    // A frame is emitted only with at least 9 bytes, within the limit set by byte
                    // 4 (2 allows 88, 3 allows 90, anything else 73), and with the full prefix.
                    if (frame.size in 9..maximumFrameSize(frame) && validPrefix(frame)) {
                        events += D15IncomingMIDIEvent.SysEx(frame.map { it.toByte() }.toByteArray())
                    }
                    reset()
                    index += 1
                    continue
                }
                if (value < 0x80) {
                    frame += value
                    // The prefix is checked as bytes arrive, so a mismatching frame is dropped
                    // early and its later data bytes fall through to channel parsing.
                    if (frame.size > maximumFrameSize(frame) || !validPrefix(frame)) reset()
                    index += 1
                    continue
                }
                if (isTimestampBeforeEvent(values, index)) {
                    index += 1
                    continue
                }
                // Any other status byte aborts the frame and is then parsed below as an ordinary
                // byte.
                reset()
            }

            // Only a complete three-byte message inside this packet is emitted, and its status is
            // kept for running status.
            if (isChannelStatus(value) && index + 2 < values.size && values[index + 1] < 0x80 && values[index + 2] < 0x80) {
                channelStatus = value
                events += D15IncomingMIDIEvent.Channel(value, values[index + 1], values[index + 2])
                index += 3
                continue
            }

            // Running status: data bytes reuse the last channel status
            val status = channelStatus
            if (value < 0x80 && status != null && index + 1 < values.size && values[index + 1] < 0x80) {
                events += D15IncomingMIDIEvent.Channel(status, value, values[index + 1])
                index += 2
                continue
            }

            // Any other status byte ends running status; real-time bytes (F8..FF) leave it.
            if (value in 0x80..0xF7) channelStatus = null
            index += 1
        }

        return events
    }

    // BLE MIDI puts a timestamp byte (high bit set) before each status byte, and before the data
    // bytes of a running-status message that follows another message's data
    private fun isTimestampBeforeEvent(bytes: List<Int>, index: Int): Boolean {
        if (transport != Transport.BLE_MIDI || index + 1 >= bytes.size || bytes[index] < 0x80) return false
        val next = bytes[index + 1]
        // A high byte counts as a timestamp when the next byte starts SysEx, ends it, is a channel
        // status, or is a data byte that follows another data byte (running status).
        return next == 0xF0 || next == 0xF7 || isChannelStatus(next) || (next < 0x80 && bytes[index - 1] < 0x80)
    }

    /**
     * Masking keeps the message type, so 0x93 becomes 0x90; these are the only statuses handled,
     * each with two data bytes.
     */
    private fun isChannelStatus(value: Int): Boolean =
        value and 0xF0 in setOf(0x80, 0x90, 0xB0)

    private fun maximumFrameSize(buffer: List<Int>): Int =
        when (buffer.getOrNull(4)) {
            2 -> 88
            3 -> 90
            else -> 73
        }

    /**
     * Only the prefix bytes already present are compared, so a partial frame passes; once byte 4
     * arrives it must be 1, 2 or 3.
     */
    private fun validPrefix(buffer: List<Int>): Boolean {
        val comparisonCount = minOf(buffer.size, prefix.size)
        for (offset in 0 until comparisonCount) {
            if (buffer[offset] != prefix[offset]) return false
        }
        if (buffer.size >= 5 && buffer[4] !in 1..3) return false
        return true
    }
}
