/*
 * Builds 16-byte feedback requests with command byte 0x42 and parses 16-byte replies with 0x43,
 * using the chord protocol's prefix. Each carries an action or status, a 7-bit sequence, four
 * values and a ripple byte, checked by a sum of bytes 1 to 12.
 */
package com.dorrafen.guitar.midi

object D15DeviceFeedback {
    data class Reply(
        val sequence: Int,
        val status: Int,
        val values: D15FeedbackValues,
        val supportsRipple: Boolean
    )

    fun connectionFlash(): ByteArray = request(D15FeedbackValues(), 0, 0).also {
        /**
         * This overwrites the action byte with 4, which request would reject, so the checksum is
         * rebuilt.
         */
        it[6] = 0x04
        val checksum = it.slice(1..12).sumOf { byte -> byte.toInt() and 0xFF }
        it[13] = (checksum and 0x7F).toByte()
        it[14] = (checksum shr 7).toByte()
    }

    fun request(values: D15FeedbackValues, action: Int, sequence: Int,
        includeRipple: Boolean = true): ByteArray {
        require(values.valid && action in 0..3)
        val bytes = mutableListOf(240, 125, 21, 69, 1, 0x42, action, sequence and 0x7F,
            values.keys, values.idle, values.welcome, values.flags,
            if (includeRipple) values.ripple + 1 else 0)
        val checksum = bytes.drop(1).sum()
        bytes += listOf(checksum and 0x7F, checksum shr 7, 247)
        return bytes.map(Int::toByte).toByteArray()
    }

    fun reply(bytes: ByteArray): Reply? {
        val values = bytes.map { it.toInt() and 0xFF }
        if (values.size != 16 || values.take(6) != listOf(240, 125, 21, 69, 1, 0x43) ||
            values[15] != 247 || values.subList(1, 15).any { it > 127 } || values[6] > 3 ||
            values[12] > 6) return null
        val feedback = D15FeedbackValues(values[8], values[9], values[10], values[11],
            if (values[12] != 0) values[12] - 1 else 3)
        val checksum = values.subList(1, 13).sum()
        if (!feedback.valid || checksum != (values[13] or (values[14] shl 7))) return null
        return Reply(values[7], values[6], feedback, values[12] != 0)
    }
}
