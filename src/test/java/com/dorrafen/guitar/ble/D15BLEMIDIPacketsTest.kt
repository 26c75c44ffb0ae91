package com.dorrafen.guitar.ble

import com.dorrafen.guitar.identity.D15IdentityProtocol
import com.dorrafen.guitar.midi.D15IncomingMIDIEvent
import com.dorrafen.guitar.midi.D15IncomingMIDIParser
import com.dorrafen.guitar.ota.D15OTAProtocol
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class D15BLEMIDIPacketsTest {
    private fun unframe(packets: List<ByteArray>): List<ByteArray> {
        val parser = D15IncomingMIDIParser(D15IncomingMIDIParser.Transport.BLE_MIDI)
        return packets.flatMap { parser.parse(it, 0L) }.map { (it as D15IncomingMIDIEvent.SysEx).bytes }
    }

    @Test
    fun sysExGoesOutInPacketsAndComesBackWhole() {
        // An 88-byte identity frame: 20-byte packets at the smallest MTU, one packet at MTU 185.
        val frame = D15IdentityProtocol.request(0x52, 5, ByteArray(100) { it.toByte() }).first()
        assertEquals(88, frame.size)
        val small = D15BLEMIDIPackets.sysEx(frame, D15BLEMIDIPackets.identityCapacity(frame, 23))
        assertEquals(listOf(20, 20, 20, 20, 15), small.map { it.size })
        assertEquals(listOf(0x80, 0x80, 0xf0), small[0].take(3).map { it.toInt() and 0xff })
        assertEquals(0x80, small[1][0].toInt() and 0xff)
        assertArrayEquals(frame, unframe(small).single())
        val large = D15BLEMIDIPackets.sysEx(frame, D15BLEMIDIPackets.identityCapacity(frame, 185))
        assertEquals(1, large.size)
        assertArrayEquals(frame, unframe(large).single())

        // A firmware batch shares one header timestamp; 300 gives 0x82 and 0xAC.
        val blocks = D15OTAProtocol.uploadFrames(ByteArray(128) { (it * 3).toByte() }, 0, 2, 9)
        val batch = D15BLEMIDIPackets.firmwareUpdateBatch(blocks, 247, 300)
        assertEquals(1, batch.size)
        assertEquals(listOf(0x82, 0xac, 0xf0), batch[0].take(3).map { it.toInt() and 0xff })
        assertEquals(blocks.map { it.toList() }, unframe(batch).map { it.toList() })
    }

    @Test
    fun runningStatusFollowsTimestampsAndEndsAtAnotherStatus() {
        val parser = D15IncomingMIDIParser(D15IncomingMIDIParser.Transport.BLE_MIDI)
        // Header, then note-on 60; timestamp 0x81 and note 62 on running status; timestamp 0x82
        // and pitch bend, whose data bytes are no note.
        val packet = listOf(0x80, 0x81, 0x90, 60, 100, 0x81, 62, 100, 0x82, 0xe0, 0, 64).map { it.toByte() }.toByteArray()
        assertEquals(listOf(D15IncomingMIDIEvent.Channel(0x90, 60, 100), D15IncomingMIDIEvent.Channel(0x90, 62, 100)),
            parser.parse(packet, 0L))
    }

    @Test
    fun capacityAndBatchRules() {
        val mac = D15IdentityProtocol.query(0x4a, 77)
        val tail = byteArrayOf(0xf0.toByte(), 0x7d, 0x15, 0x45, 1, 0x40, 0, 1, 0, 0, 0x7f, 0, 0xf7.toByte())
        assertEquals(182, D15BLEMIDIPackets.identityCapacity(mac, 185))
        assertEquals(20, D15BLEMIDIPackets.identityCapacity(tail, 185))
        assertEquals(512, D15BLEMIDIPackets.identityCapacity(mac, 600))
        // Not a SysEx message, an empty or oversized batch, or a non-OTA message: nothing is sent.
        assertTrue(D15BLEMIDIPackets.sysEx(byteArrayOf(0x90.toByte(), 60, 100)).isEmpty())
        val block = D15OTAProtocol.frame(0x60, 1)
        assertTrue(D15BLEMIDIPackets.firmwareUpdateBatch(emptyList(), 247, 0).isEmpty())
        assertTrue(D15BLEMIDIPackets.firmwareUpdateBatch(List(17) { block }, 247, 0).isEmpty())
        assertTrue(D15BLEMIDIPackets.firmwareUpdateBatch(listOf(block, tail), 247, 0).isEmpty())
        // A full last packet sends the closing timestamp and F7 on their own.
        val exact = byteArrayOf(0xf0.toByte(), 0x7d, 0x15, 0x45, 1) + ByteArray(13) { 1 } + byteArrayOf(0xf7.toByte())
        val packets = D15BLEMIDIPackets.sysEx(exact)
        assertEquals(listOf(20, 3), packets.map { it.size })
        assertArrayEquals(exact, unframe(packets).single())
    }
}
