/*
 * Encodes EQ settings into a SysEx request and decodes the 38-byte reply, whose header ends in
 * 0x35 where the request's ends in 0x34. Both use one layout: header, action or status, 7-bit
 * sequence, five-byte bands, output, wet, a two-byte checksum and 0xF7. `reply` returns null on
 * any mismatch.
 */
package com.dorrafen.guitar.midi

object D15SpeakerEqFrame {
    data class Reply(val sequence: Int, val status: Int, val values: D15EqValues)

    fun request(values: D15EqValues, action: Int, sequence: Int): ByteArray {
        require(values.valid && action in 0..2)
        val body = mutableListOf(0x7d, 0x15, 0x45, 1, 0x34, action, sequence and 0x7f)
        /**
         * Each band takes five bytes: the frequency's low 7 bits, then its higher bits (1000 gives
         * 104, 7), then gain, q and a zero pad.
         */
        values.bands.forEach { band ->
            body += listOf(band.frequency and 0x7f, band.frequency shr 7, band.gain, band.q, 0)
        }
        body += listOf(values.output, values.wet)
        // Checksum covers everything after the leading 0xF0, sent as two 7-bit bytes
        val checksum = body.sum()
        body += listOf(checksum and 0x7f, checksum shr 7, 0xf7)
        return byteArrayOf(0xf0.toByte()) + body.map(Int::toByte)
    }

    fun reply(bytes: ByteArray): Reply? {
        val b = bytes.map { it.toInt() and 0xff }
        if (b.size != 38 || b.take(6) != listOf(0xf0, 0x7d, 0x15, 0x45, 1, 0x35) || b[37] != 0xf7) {
            return null
        }
        if (b.subList(1, 37).any { it > 0x7f } || b[6] > 2) {
            return null
        }
        if (b.subList(1, 35).sum() != (b[35] or (b[36] shl 7))) {
            return null
        }
        val bands = (0..4).map { index ->
            val base = 8 + (index * 5)
            // The pad byte at offset 4 of each band must be zero. Because `map` is inline, this
            // return leaves `reply` itself, not just the lambda.
            if (b[12 + (index * 5)] != 0) return null
            D15EqBand(
                frequency = b[base] or (b[base + 1] shl 7),
                gain = b[base + 2],
                q = b[base + 3],
            )
        }
        val values = D15EqValues(bands, b[33], b[34])
        return if (values.valid) Reply(b[7], b[6], values) else null
    }
}
