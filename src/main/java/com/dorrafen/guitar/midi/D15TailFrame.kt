package com.dorrafen.guitar.midi

object D15TailFrame {
    fun request(modes: D15TailSelection, sequence: Int): ByteArray {
        val body = mutableListOf(0x7d, 0x15, 0x45, 1, 0x40, modes.flags, sequence and 0x7f)
        // Checksum covers everything after the leading 0xF0, sent as two 7-bit bytes
        val checksum = body.sum()
        body += listOf(checksum and 0x7f, checksum shr 7, 0xf7)
        return byteArrayOf(0xf0.toByte()) + body.map(Int::toByte)
    }

    fun reply(bytes: ByteArray): Pair<D15TailSelection, Int>? {
        val b = bytes.map { it.toInt() and 0xff }
        // Only the two low flag bits are read, so a status above 3 is refused.
        if (b.size != 11 || b.take(6) != listOf(0xf0, 0x7d, 0x15, 0x45, 1, 0x41) || b[10] != 0xf7 || b[6] > 3) {
            return null
        }
        if (b.subList(1, 10).any { it > 0x7f } || b.subList(1, 8).sum() != (b[8] or (b[9] shl 7))) {
            return null
        }
        // Bit 0 is guitar and bit 1 is phone; index 7 is where the request carries the sequence.
        return D15TailSelection(guitar = b[6] and 1 != 0, phone = b[6] and 2 != 0) to b[7]
    }
}
