/*
 * Builds and parses 16-byte speaker volume SysEx frames. The request carries action, sequence,
 * step and four gains, and the reply, whose header ends in 0x3E, echoes them with a status.
 * `reply` returns null on any header, range, checksum or `valid` mismatch.
 */
package com.dorrafen.guitar.midi

object D15SpeakerVolumeFrame {
    val defaults = listOf(5, 15, 25, 35)
    data class Reply(val sequence: Int, val status: Int, val step: Int, val gains: List<Int>)
    /**
     * Accepts exactly four gains in 5..45 that strictly rise, so the defaults pass but 5, 5, 25,
     * 35 fails.
     */
    fun valid(gains: List<Int>, step: Int) = gains.size == 4 && step in 0..4 &&
        gains.all { it in 5..45 } && gains.zipWithNext().all { it.first < it.second }

    fun request(sequence: Int, action: Int, step: Int = 3, gains: List<Int> = defaults): ByteArray {
        require(action in 0..5 && valid(gains, step))
        val body = (mutableListOf(0x7d, 0x15, 0x45, 1, 0x3d, action, sequence and 0x7f, step) + gains).toMutableList()
        // Checksum covers everything after the leading 0xF0, sent as two 7-bit bytes
        val checksum = body.sum()
        body += listOf(checksum and 0x7f, checksum shr 7, 0xf7)
        return byteArrayOf(0xf0.toByte()) + body.map(Int::toByte)
    }

    fun reply(bytes: ByteArray): Reply? {
        val b = bytes.map { it.toInt() and 0xff }
        if (b.size != 16 || b.take(6) != listOf(0xf0, 0x7d, 0x15, 0x45, 1, 0x3e) || b[15] != 0xf7) return null
        if (b.subList(1, 15).any { it > 0x7f } || b[6] !in 0..5) return null
        // Status, sequence and step sit at indexes 6, 7 and 8, and the gains follow at 9..12.
        val gains = b.subList(9, 13)
        if (b.subList(1, 13).sum() != (b[13] or (b[14] shl 7)) || !valid(gains, b[8])) return null
        return Reply(b[7], b[6], b[8], gains)
    }
}
