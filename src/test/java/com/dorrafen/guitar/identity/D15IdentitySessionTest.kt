/*
 * Drives the guitar identity check as a byte-level exchange. The session gets a sink that records
 * every SysEx frame it sends, a clock read from `now`, and a callback that records each access
 * decision. Tests call connect with a transport token, take the query from `sent`, and feed back
 * frames built by the helpers below, which copy the guitar's framing and checksum. Outcomes are
 * read from the state flow: legacy firmware is allowed unverified, a certificate from an unknown
 * key is refused, and unsupported firmware or silence fails the check.
 */
package com.dorrafen.guitar.identity

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class D15IdentitySessionTest {
    private var now = 1_000L
    private val sent = mutableListOf<ByteArray>()
    private val access = mutableListOf<Boolean>()
    /**
     * `access` gets one entry per access decision. Both identity tests expect a denial to be
     * recorded before the outcome's decision.
     */
    private val session = D15IdentitySession({ sent += it }, { now }, { access += it })

    /**
     * Appends the checksum and the end byte. The checksum is the sum of every byte after the 0xF0
     * start, written as its low 7 bits and then the next 7 bits. For body [0xF0, 1, 2] the sum is
     * 3, giving [0xF0, 1, 2, 3, 0, 0xF7].
     */
    private fun sysEx(body: List<Int>): ByteArray {
        val sum = body.drop(1).sum()
        return (body + listOf(sum and 0x7f, (sum shr 7) and 0x7f, 0xf7)).map { it.toByte() }.toByteArray()
    }

    /** The guitar's answer to a query: the token echoed from `query` bytes 6..9, then `tail`. */
    private fun answer(query: ByteArray, command: Int, tail: List<Int>) =
        sysEx(listOf(0xf0, 0x7d, 0x15, 0x45, 1, command) + query.slice(6..9).map { it.toInt() } + tail)

    /**
     * `hardware` and `requiresIdentity` sit at tail positions 1 and 4, among fixed bytes, followed
     * by the version length and its character codes.
     */
    private fun firmware(query: ByteArray, hardware: Int, requiresIdentity: Int, version: String = "1.2.3") =
        answer(query, 0x49, listOf(1, hardware, 1, 0, requiresIdentity, version.length) + version.map { it.code })

    /** Type-2 reply frames (command + 8) to the request in `request`, 64 payload bytes a frame. */
    private fun reply(request: ByteArray, payload: ByteArray): List<ByteArray> {
        // Each 64-byte chunk becomes one frame whose header carries its sequence number, the frame
        // count and the chunk length. A 2-byte payload gives one frame, sequence 0 of 1.
        val chunks = payload.toList().chunked(64)
        return chunks.mapIndexed { sequence, chunk ->
            val body = mutableListOf(0xf0, 0x7d, 0x15, 0x45, 2, request[5] + 8, request[6].toInt(), request[7].toInt(),
                sequence, chunks.size, chunk.size)
            // Each group of up to 7 bytes is sent as one byte holding their high bits (bit i for
            // byte i), followed by the low 7 bits of each byte, so every data byte stays below
            // 0x80. For 0x80, 0x01 the group becomes 1, 0, 1.
            chunk.chunked(7).forEach { part ->
                body += part.mapIndexed { index, byte -> ((byte.toInt() and 0xff) shr 7) shl index }.sum()
                body += part.map { it.toInt() and 0x7f }
            }
            sysEx(body)
        }
    }

    @Test
    fun legacyFirmwareIsAllowedUnverifiedAndReportsItsMac() {
        session.connect("ble")
        assertTrue(session.state.value.checking)
        val query = sent.single()
        assertEquals(0x48, query[5].toInt())
        // A reply to another token is ignored.
        val stale = query.copyOf().also { it[6] = ((it[6] + 1) and 0x7f).toByte() }
        assertTrue(session.receive(firmware(stale, 2, 0), "ble"))
        assertTrue(session.state.value.checking)
        session.receive(firmware(query, 2, 0), "ble")
        val state = session.state.value
        assertTrue(state.allowed && !state.verified && !state.checking && state.canActivateSongs)
        // One denial before the answer and one grant after it.
        assertEquals(listOf(false, true), access)
        val macQuery = sent.last()
        assertEquals(0x4a, macQuery[5].toInt())
        // AC:DE:48:00:11:22 as (low 7 bits, high bit) pairs.
        val mac = listOf(0xac, 0xde, 0x48, 0x00, 0x11, 0x22).flatMap { listOf(it and 0x7f, it shr 7) }
        session.receive(answer(macQuery, 0x4b, mac), "ble")
        assertEquals("AC:DE:48:00:11:22", session.state.value.mac)
    }

    @Test
    fun aCertificateTheRootKeyDidNotSignIsRefused() {
        session.connect("usb")
        session.receive(firmware(sent.single(), 4, 1), "usb")
        // Hardware 4 with the identity flag set gets a 0x50 request instead of the MAC query.
        // Answering it with payload 0, 7 leads to a 0x51 request.
        assertEquals(0x50, sent.last()[5].toInt())
        reply(sent.last(), byteArrayOf(0, 7)).forEach { session.receive(it, "usb") }
        assertEquals(0x51, sent.last()[5].toInt())

        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(3072) }.generateKeyPair()
        // The certificate body is written field by field: a magic string ending in NUL, a version
        // byte, length-prefixed strings, 16 zero bytes, more strings, the 384-byte modulus, the
        // exponent 65537 as four bytes, and two 64-bit values.
        val body = ByteArrayOutputStream().also { stream ->
            DataOutputStream(stream).use { out ->
                out.write("GITA-ID-CERT-V2\u0000".toByteArray()); out.writeByte(2)
                fun label(value: String) { out.writeShort(value.length); out.writeBytes(value) }
                listOf("rsa3072-pkcs1-sha256", "production", "prod-gita-20261009").forEach(::label)
                out.write(ByteArray(16))
                listOf("D15-0001", "board1_e", "E", "ds-rsa-v2").forEach(::label)
                // BigInteger.toByteArray can add a leading zero sign byte, so only the last 384
                // bytes are kept to get exactly the 3072-bit modulus.
                val modulus = (keys.public as RSAPublicKey).modulus.toByteArray().takeLast(384).toByteArray()
                out.write(modulus); out.write(byteArrayOf(0, 1, 0, 1))
                out.writeLong(0); out.writeLong(4_000_000_000)
            }
        }.toByteArray()
        val signature = Signature.getInstance("SHA256withRSA").run {
            initSign(keys.private); update(body); sign()
        }
        // The key pair was just generated, so the signature matches the body but was not made by
        // any key the session holds. The refusal must therefore come from the signature check.
        reply(sent.last(), byteArrayOf(0, 7) + body + signature).forEach { session.receive(it, "usb") }
        val state = session.state.value
        assertFalse(state.allowed || state.verified || state.checking)
        assertEquals("身份签名验证失败", state.detail)
        // No new request follows the refusal, so the last frame sent is still the 0x51 request.
        assertEquals(0x51, sent.last()[5].toInt())
        assertEquals(listOf(false, false), access)
    }

    @Test
    fun unsupportedFirmwareAndSilenceFail() {
        session.connect("ble")
        session.receive(firmware(sent.single(), 1, 1), "ble")
        assertEquals("吉他固件需要升级", session.state.value.title)
        // Frames from another transport are claimed but change nothing.
        session.connect("ble")
        assertTrue(session.receive(firmware(sent.last(), 2, 0), "usb"))
        assertTrue(session.state.value.checking)
        // Moving the injected clock 8 seconds ahead and calling tick is enough to time out the
        // still-running check.
        now += 8_000
        session.tick()
        assertEquals("无法确认固件兼容性", session.state.value.title)
        assertFalse(session.state.value.allowed)
        assertNull(session.state.value.mac)
    }
}
