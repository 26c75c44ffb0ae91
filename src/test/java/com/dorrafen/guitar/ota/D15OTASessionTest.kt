/*
 * Tests firmware update over type-3 SysEx frames by pairing the session with a simulated guitar.
 * `send` records every outgoing frame and queues whatever `guitar` answers, and `deliver` hands
 * that queue back to the session under a connection token. Time only moves through `now` and tick,
 * reconnects and failures are counted, and the session number is fixed at 77. The tests check
 * frame encoding, and a full transfer from query through verify and activate to a confirmed
 * restart in the other slot. They also check how a refusal or silence ends the update.
 */
package com.dorrafen.guitar.ota

import com.dorrafen.guitar.identity.D15IdentityProtocol
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The guitar's side of the type-3 exchange: decodes requests and answers them. */
internal object OTAGuitar {
    /**
     * Decodes the 7-bit payload. Byte 8 holds the length, and from byte 9 each group of up to 7
     * bytes is preceded by a byte whose bit i restores the high bit of byte i. A length of 4 reads
     * one high-bit byte and four data bytes.
     */
    fun payloadOf(frame: ByteArray): ByteArray {
        val bytes = frame.map { it.toInt() and 0xff }
        val out = mutableListOf<Int>()
        var index = 9
        while (out.size < bytes[8]) {
            val count = minOf(7, bytes[8] - out.size)
            val high = bytes[index++]
            repeat(count) { out += bytes[index++] or (((high shr it) and 1) shl 7) }
        }
        return out.map { it.toByte() }.toByteArray()
    }

    /**
     * Builds a reply payload: code, state, and `received` as four little-endian bytes. Then come
     * the running slot and its opposite, `confirmed`, 0, 64, `manifest` in two bytes with the low
     * byte first, and `window`.
     */
    fun answer(request: ByteArray, state: Int, received: Int = 0, running: Int = 0, confirmed: Int = 1,
               manifest: Int = 0, code: Int = 0, window: Int = 2): ByteArray {
        val payload = listOf(code, state) + (0..3).map { (received shr (8 * it)) and 0xff } +
            listOf(running, running xor 1, confirmed, 0, 64, manifest and 0xff, manifest shr 8, window)
        // The session number travels as two 7-bit bytes, low first, so 0x1234 arrives as 0x34,
        // 0x24.
        val session = (request[6].toInt() and 0x7f) or (request[7].toInt() shl 7)
        val frame = D15OTAProtocol.frame(request[5].toInt(), session, payload.map { it.toByte() }.toByteArray())
        // A reply uses the request command plus 8. The checksum is therefore recomputed for the
        // changed command byte: the sum of the bytes after 0xF0 up to the checksum, low 7 bits
        // first, then the next 7.
        frame[5] = (frame[5] + 8).toByte()
        val sum = frame.drop(1).dropLast(3).sumOf { it.toInt() and 0xff }
        frame[frame.size - 3] = (sum and 0x7f).toByte()
        frame[frame.size - 2] = ((sum shr 7) and 0x7f).toByte()
        return frame
    }
}

class D15OTASessionTest {
    private val oldFirmware = D15IdentityProtocol.Firmware(2, 1, false, "1.2.0")
    private val newFirmware = oldFirmware.copy(version = "1.3.0")
    private val header = ByteArray(D15OTAProtocol.HEADER_SIZE) { it.toByte() }
    /**
     * With 64-byte blocks, 300 bytes gives four full blocks and a 44-byte tail at offset 256.
     */
    private val image = ByteArray(300) { (it * 7).toByte() }
    private val firmwarePackage = D15OTAProtocol.Package(2, "1.3.0", header, image, "00".repeat(32), requiresIdentity = false)
    private var now = 0L
    private val requests = mutableListOf<ByteArray>()
    private val replies = ArrayDeque<ByteArray>()
    private var reconnects = 0
    private val failures = mutableListOf<D15OTASession.Failure>()
    /** Answers each request as a guitar running from slot 0 would; null leaves it unanswered. */
    private var guitar: (ByteArray) -> ByteArray? = { null }
    /**
     * Every send reports success, and the guitar's answers are queued rather than delivered, so
     * replies arrive only when a test calls deliver.
     */
    private val session = D15OTASession(
        send = { frames, _ -> requests += frames; frames.mapNotNullTo(replies) { guitar(it) }; true },
        now = { now }, nextSession = { 77 }, reconnect = { reconnects++ }, onFailure = { failures += it },
    )

    /**
     * Drains the replies in order. Answers to frames sent during delivery join the queue and are
     * handled in the same loop.
     */
    private fun deliver(token: String) { while (replies.isNotEmpty()) session.receive(replies.removeFirst(), token) }
    private fun commands() = requests.map { it[5].toInt() }

    @Test
    fun framesCarryTheirPayloadAndRepliesAreChecked() {
        val frame = D15OTAProtocol.frame(0x63, 0x1234, D15OTAProtocol.block(0x10203, byteArrayOf(-1, 0, 0x7f, -128)))
        // The header is the start byte, three fixed bytes, type 3, the command, session 0x1234 as
        // 0x34, 0x24, and payload length 8 (a 4-byte offset plus 4 data bytes).
        assertEquals(listOf(0xf0, 0x7d, 0x15, 0x45, 3, 0x63, 0x34, 0x24, 8), frame.take(9).map { it.toInt() and 0xff })
        // block puts the offset first as little-endian bytes, so 0x10203 becomes 3, 2, 1, 0.
        assertArrayEquals(byteArrayOf(3, 2, 1, 0, -1, 0, 0x7f, -128), OTAGuitar.payloadOf(frame))
        // Three blocks from offset 0 start at 0, 64 and 128, read from the low offset byte.
        assertEquals(listOf(0, 64, 128), D15OTAProtocol.uploadFrames(image, 0, 3, 1).map { OTAGuitar.payloadOf(it)[0].toInt() and 0xff })
        assertEquals(44, OTAGuitar.payloadOf(D15OTAProtocol.uploadFrames(image, 256, 16, 1).single()).size - 4)

        // The reply to command 0x63 is 0x6b. targetSlot is 1 because the guitar reports running
        // slot 0.
        val reply = D15OTAProtocol.reply(OTAGuitar.answer(frame, 2, received = 70_000, manifest = 456, window = 4))!!
        assertEquals(listOf(0x6b, 0x1234, 2, 70_000, 456, 4, 1), listOf(reply.command, reply.session, reply.state,
            reply.received.toInt(), reply.manifestReceived, reply.window, reply.targetSlot))
        // Changing one byte leaves the checksum stale, so the reply is rejected. A reply with
        // state 6 is rejected as well.
        val broken = OTAGuitar.answer(frame, 2).also { it[12] = (it[12] + 1).toByte() }
        assertNull(D15OTAProtocol.reply(broken))
        assertNull(D15OTAProtocol.reply(OTAGuitar.answer(frame, 6)))
    }

    @Test
    fun aPackageIsTransferredActivatedAndConfirmed() {
        val original = D15OTASession.Connection("ble:1", "legacy:AC:DE:48:00:11:22", oldFirmware)
        session.connectionChanged(original)
        session.load(firmwarePackage)
        var manifest = 0
        var written = 0
        guitar = { request ->
            val payload = OTAGuitar.payloadOf(request)
            when (request[5].toInt()) {
                0x60 -> OTAGuitar.answer(request, 0)
                0x61 -> OTAGuitar.answer(request, 1)
                // Header blocks are counted until 456 bytes have arrived, and only then does the
                // guitar report state 2.
                0x62 -> { manifest += payload.size - 4; OTAGuitar.answer(request, if (manifest == 456) 2 else 1, manifest = manifest) }
                0x63 -> {
                    // Checks each uploaded block against the image at its little-endian offset and
                    // records how far the image has been written.
                    val offset = payload.take(4).withIndex().sumOf { (i, b) -> (b.toInt() and 0xff) shl (8 * i) }
                    assertArrayEquals(image.copyOfRange(offset, offset + payload.size - 4), payload.copyOfRange(4, payload.size))
                    written = offset + payload.size - 4
                    OTAGuitar.answer(request, 2, received = written)
                }
                0x64 -> OTAGuitar.answer(request, 3, received = written)
                0x65 -> OTAGuitar.answer(request, 4)
                else -> null
            }
        }
        assertTrue(session.start())
        deliver("ble:1")
        // After activation the session waits in RECONNECT with progress complete.
        assertEquals(D15OTASession.Stage.RECONNECT, session.state.value.stage)
        assertEquals(1f, session.state.value.progress)
        // Query, begin, 8 header blocks, image requests of 2, 2 and 1 blocks (the guitar answers
        // each block; the early answer of a pair is dropped), verify, activate.
        assertEquals(listOf(0x60, 0x61) + List(8) { 0x62 } + List(5) { 0x63 } + listOf(0x64, 0x65), commands())

        // The guitar restarts: the link drops, the app asks for a reconnect, and the new firmware
        // answers from the other slot.
        session.connectionChanged(null)
        assertEquals(1, reconnects)
        // The new firmware answers the query as running from slot 1, the slot that was written,
        // which lets the session reach SUCCESS.
        guitar = { OTAGuitar.answer(it, 0, running = 1) }
        session.connectionChanged(original.copy(token = "ble:2", firmware = newFirmware))
        deliver("ble:2")
        assertEquals(D15OTASession.Stage.SUCCESS, session.state.value.stage)
        assertTrue(failures.isEmpty())
    }

    @Test
    fun aRefusalAbortsAndSilenceIsRetriedThenFails() {
        val connection = D15OTASession.Connection("ble:1", "legacy:AC:DE:48:00:11:22", oldFirmware)
        session.connectionChanged(connection)
        session.load(firmwarePackage)
        // A package for another hardware does not start.
        session.load(D15OTAProtocol.Package(3, "1.3.0", header, image, "", requiresIdentity = false))
        assertFalse(session.start())
        session.load(firmwarePackage)
        // Only the query succeeds, and every other command gets code 5. The begin request is
        // therefore refused, and the session sends 0x66 to end the update.
        guitar = { if (it[5].toInt() == 0x60) OTAGuitar.answer(it, 0) else OTAGuitar.answer(it, 0, code = 5) }
        assertTrue(session.start())
        deliver("ble:1")
        assertEquals(D15OTASession.Stage.FAILED, session.state.value.stage)
        assertEquals(listOf(0x61, 5), failures.single().let { listOf(it.command, it.code) })
        assertEquals(0x66, commands().last())

        requests.clear()
        guitar = { null }
        assertTrue(session.start())
        // The first query and two resends, each 5 seconds apart, go unanswered. The third timeout
        // sends 0x66 and sets the timeout status.
        repeat(3) { now += 5_000; session.tick() }
        assertEquals(listOf(0x60, 0x60, 0x60, 0x66), commands())
        assertEquals("吉他回应超时，请重新连接检查当前版本。", session.state.value.status)
    }
}
