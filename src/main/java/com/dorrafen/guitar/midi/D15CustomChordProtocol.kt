/*
 * Builds and checks the SysEx packets that write and read a bank of eight custom chord slots.
 * makePacket frames each packet as a five-byte prefix, a command byte, an optional slot payload, a
 * 14-bit checksum in two 7-bit bytes and F7, and isValidPacket checks that frame on receipt. Each
 * slot takes eight bytes, two for the id and six for the notes, so a full bank is 6 + 64 + 3 = 73
 * bytes.
 */
package com.dorrafen.guitar.midi

object D15CustomChordProtocol {
    const val SLOT_COUNT = 8
    const val STRING_COUNT = 6

    const val FULL_PACKET_SIZE = 73
    const val SET_BANK = 1
    const val READ_REQUEST = 2
    const val BANK_RESPONSE = 3
    const val ACK = 4

    private val prefix = byteArrayOf(0xF0.toByte(), 0x7D, 0x15, 0x45, 0x01)

    fun makeSetBank(slots: List<D15CustomChordSlot>): ByteArray {
        require(slots.size == SLOT_COUNT)
        return makePacket(SET_BANK, slots)
    }

    fun makeReadRequest(): ByteArray = makePacket(READ_REQUEST, null)

    /**
     * Returns null if the frame check fails, or if any slot has no notes or a note outside
     * 21..108. These are the same rules D15CustomChordSlot enforces, so a bad note yields null
     * here instead of an exception.
     */
    fun parseBankResponse(packet: ByteArray): List<D15CustomChordSlot>? {
        if (!isValidPacket(packet, BANK_RESPONSE, FULL_PACKET_SIZE)) return null

        // Slot data begins after the five prefix bytes and the command byte.
        var index = 6
        val slots = mutableListOf<D15CustomChordSlot>()
        repeat(SLOT_COUNT) {
            // The id is sent low 7 bits first, so bytes 0x05, 0x01 give 5 or 128 = 133.
            val id = packet[index].toUnsigned() or
                (packet[index + 1].toUnsigned() shl 7)
            index += 2

            val notes = MutableList<Int?>(STRING_COUNT) {
                val value = packet[index++].toUnsigned()
                if (value > 0) value else null
            }
            if (notes.all { it == null }) return null
            if (notes.any { it != null && it !in 21..108 }) return null
            slots += D15CustomChordSlot(id, "Custom $id", notes)
        }
        return slots
    }

    /**
     * An ack carries no slots, so it is just 6 header bytes plus 3 trailer bytes.
     */
    fun isAck(packet: ByteArray): Boolean = isValidPacket(packet, ACK, 9)

    private fun makePacket(command: Int, slots: List<D15CustomChordSlot>?): ByteArray {
        val body = mutableListOf<Int>().apply {
            addAll(prefix.map { it.toUnsigned() })
            add(command)
            slots?.forEach { slot ->
                add(slot.chordId and 0x7F)
                add((slot.chordId shr 7) and 0x7F)
                slot.stringNotes.forEach { add(it ?: 0) }
            }
        }

        var checksum = 0
        // The sum skips the leading F0 and wraps at 14 bits. For a read request,
        // 0x7D+0x15+0x45+0x01+0x02 = 218, which is sent as 0x5A, 0x01.
        body.drop(1).forEach { checksum = (checksum + it) and 0x3FFF }
        body += listOf(checksum and 0x7F, (checksum shr 7) and 0x7F, 0xF7)
        return body.map { it.toByte() }.toByteArray()
    }

    private fun isValidPacket(
        packet: ByteArray,
        command: Int,
        expectedLength: Int
    ): Boolean {
        if (packet.size != expectedLength || packet.last().toUnsigned() != 0xF7) {
            return false
        }
        if (!packet.copyOfRange(0, prefix.size).contentEquals(prefix)) return false
        if (packet[5].toUnsigned() != command) return false

        val expected = packet[packet.size - 3].toUnsigned() or
            (packet[packet.size - 2].toUnsigned() shl 7)
        val checksum = packet
            .copyOfRange(1, packet.size - 3)
            .fold(0) { total, byte -> total + byte.toUnsigned() and 0x3FFF }
        return expected == checksum
    }

    private fun Byte.toUnsigned() = toInt() and 0xFF

    /**
     * There are eight entries, so this list meets makeSetBank's size check.
     */
    val defaultSlots = listOf(
        D15CustomChordSlot(22, "C", listOf(null, 48, 52, 55, 60, 64)),
        D15CustomChordSlot(42, "Dm", listOf(null, null, 50, 57, 62, 65)),
        D15CustomChordSlot(55, "Em", listOf(40, 47, 52, 55, 59, 64)),
        D15CustomChordSlot(59, "F", listOf(41, 48, 53, 57, 60, 65)),
        D15CustomChordSlot(70, "G", listOf(43, 47, 50, 55, 59, 67)),
        D15CustomChordSlot(9, "Am", listOf(null, 45, 52, 57, 60, 64)),
        D15CustomChordSlot(79, "Bdim", listOf(null, 47, 53, 59, 62, 65)),
        D15CustomChordSlot(73, "G7", listOf(43, 47, 50, 55, 59, 65))
    )
}
