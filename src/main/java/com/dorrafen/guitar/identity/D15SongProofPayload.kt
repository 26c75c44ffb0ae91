/*
 * Validates a fixed-layout song proof record against a certificate digest and expiry, reading it
 * in order through a ByteBuffer and rejecting any mismatch with require. On success it keeps a
 * copy of the input and the two timestamps.
 */
package com.dorrafen.guitar.identity

import java.nio.ByteBuffer
import kotlin.text.Charsets

internal data class D15SongProofPayload(
    val bytes: ByteArray,
    val issued: Long,
    val expires: Long,
) {
    companion object {
        fun parse(
            data: ByteArray,
            certificateDigest: ByteArray,
            certificateExpiry: Long,
        ): D15SongProofPayload {
            // Given the layout below, only exactly 170 bytes pass: 17+1+22+12+22+16+32+32, then 16
            // for the timestamps.
            require(
                data.size <= 192
                    && certificateDigest.size == 32,
            )
            val reader = ByteBuffer.wrap(data)
            // Reads count bytes, failing instead of underflowing when too few remain.
            fun take(count: Int): ByteArray {
                require(count in 0..reader.remaining())
                return ByteArray(count).also(reader::get)
            }

            fun expect(text: String) {
                require(take(text.toByteArray(Charsets.US_ASCII).size)
                    .contentEquals(text.toByteArray(Charsets.US_ASCII)))
            }

            // A label is an unsigned 16-bit length followed by the ASCII text
            fun label(expected: String) {
                require(reader.remaining() >= 2)
                val length = reader.short.toInt() and 0xFFFF
                require(length == expected.length)
                expect(expected)
            }

            expect("GITA-ID-PROOF-V2\u0000")
            require(take(1).single().toInt() == 2)
            label("rsa3072-pkcs1-sha256")
            label("production")
            label("gita-device-proof-v2")
            // These 48 bytes are consumed without being checked.
            take(16)
            take(32)
            require(take(32).contentEquals(certificateDigest))
            // Exactly two longs must remain, so trailing bytes are rejected.
            require(reader.remaining() == 16)
            val issued = reader.long
            val expires = reader.long
            // Example: issued 100 and expires 160 pass if certificateExpiry is at least 160;
            // expires 161 fails the gap check.
            require(issued >= 0
                && issued < expires
                && expires - issued <= 60
                && expires <= certificateExpiry)
            // Copies data so later changes by the caller do not alter the payload.
            return D15SongProofPayload(data.copyOf(), issued, expires)
        }
    }
}
