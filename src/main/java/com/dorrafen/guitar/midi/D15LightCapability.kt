/*
 * Builds a query frame and accepts only a 16-byte reply that echoes the latest sequence. Supported
 * turns true on the first valid reply and stays true until reset.
 */
package com.dorrafen.guitar.midi

class D15LightCapability(private val nextSequence: (() -> Int)? = null) {
    var supported = false
        private set
    private var awaitingReply = false
    private var sequence = 0

    fun reset() { supported = false; awaitingReply = false }
    fun query(): ByteArray {
        // The supplier's value is used if given, else the counter increments and wraps within
        // 0..127, so 127 becomes 0.
        sequence = nextSequence?.invoke()?.and(0x7F) ?: ((sequence + 1) and 0x7F)
        awaitingReply = true
        return frame(66, listOf(0, sequence, 0x32, 0x19, 0x46, 0x03, 0x00))
    }
    fun receive(bytes: ByteArray): Boolean {
        val f = bytes.map { it.toInt() and 0xFF }
        if (!awaitingReply || f.size != 16 || f.take(6) != listOf(0xF0, 0x7D, 0x15, 0x45, 0x01, 0x43) || f[15] != 0xF7) return false
        if (f.subList(1, 15).any { it > 0x7F }) return false
        // 14-bit checksum, low 7 bits first
        val checksum = ((f[13] and 0x7F) or ((f[14] and 0x7F) shl 7))
        // Bytes 1 through 12 must sum to the checksum, and each field must be within range.
        if (f[6] != 0 || f[7] != sequence || f[8] > 100 || f[9] !in 1..100 || f[10] > 100 || f[11] > 3 || f[12] > 6 || f.subList(1, 13).sum() != checksum) return false
        supported = true
        awaitingReply = false
        return true
    }
}
