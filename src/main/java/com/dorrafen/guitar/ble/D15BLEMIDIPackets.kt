/*
 * Frames SysEx data as BLE-MIDI packets: each packet opens with a timestamp-high byte, and F0 and
 * F7 each follow a timestamp-low byte. sysEx uses 0x80 for both. firmwareUpdateBatch derives them
 * from its timestamp and packs up to 16 checked messages together.
 */
package com.dorrafen.guitar.ble

internal object D15BLEMIDIPackets {
    // Splits one SysEx message into BLE-MIDI packets of at most `capacity` bytes.
    fun sysEx(message: ByteArray, capacity: Int = 20): List<ByteArray> {
        if (message.size < 2 || message.first().toInt() and 0xff != 0xf0 ||
            message.last().toInt() and 0xff != 0xf7) return emptyList()
        val limit = capacity.coerceIn(20, 512)
        val packets = mutableListOf<ByteArray>()
        var source = 1
        // Only the first packet carries a timestamp and F0; continuation packets start with the
        // header byte alone.
        var prefix = byteArrayOf(0x80.toByte(), 0x80.toByte(), 0xf0.toByte())
        val end = message.lastIndex
        while (true) {
            // take is exclusive and never reaches the final F7; with 30 bytes and limit 20, the
            // packets hold bytes 1..17 (20 bytes) then 18..28 (12 bytes).
            val take = minOf(end, source + limit - prefix.size)
            packets += prefix + message.copyOfRange(source, take)
            prefix = byteArrayOf(0x80.toByte())
            if (take >= end) break
            source = take
        }
        val suffix = byteArrayOf(0x80.toByte(), 0xf7.toByte())
        // F7 needs its own 0x80 timestamp, so it joins the last packet only if both bytes fit; in
        // the example 12 + 2 = 14 fits.
        if (packets.last().size + suffix.size <= limit) packets[packets.lastIndex] = packets.last() + suffix
        else packets += byteArrayOf(0x80.toByte()) + suffix
        return packets
    }

    /**
     * Only the listed header and sixth-byte combinations get mtu minus 3 as capacity; anything
     * else stays at 20.
     */
    fun identityCapacity(message: ByteArray, mtu: Int) = when {
        message.take(5).map { it.toInt() and 0xff } == listOf(0xf0, 0x7d, 0x15, 0x45, 1) &&
            message.getOrNull(5)?.toInt()?.and(0xff) in listOf(0x48, 0x4a) ||
        message.take(5).map { it.toInt() and 0xff } == listOf(0xf0, 0x7d, 0x15, 0x45, 2) &&
            message.getOrNull(5)?.toInt()?.and(0xff) in listOf(0x50, 0x51, 0x52) -> (mtu - 3).coerceIn(20, 512)
        else -> 20
    }

    // Packs 1..16 firmware-update SysEx messages into BLE-MIDI packets; any malformed message yields nothing.
    fun firmwareUpdateBatch(messages: List<ByteArray>, mtu: Int, timestamp: Int): List<ByteArray> {
        if (messages.size !in 1..16 || messages.any {
                it.size < 12 || it.take(5).map { byte -> byte.toInt() and 0xff } != listOf(0xf0, 0x7d, 0x15, 0x45, 3) ||
                    it[5].toInt() !in 0x60..0x66 || it.last() != 0xf7.toByte()
            }) return emptyList()
        val limit = (mtu - 3).coerceIn(20, 512)
        // The 13-bit timestamp splits into its high 6 and low 7 bits, each with bit 7 set: 300
        // gives 0x82 and 0xAC.
        val timeHigh = (0x80 or (timestamp shr 7 and 0x3f)).toByte()
        val timeLow = (0x80 or (timestamp and 0x7f)).toByte()
        val packets = mutableListOf<ByteArray>()
        var packet = mutableListOf(timeHigh)
        fun emit() { if (packet.size > 1) packets += packet.toByteArray(); packet = mutableListOf(timeHigh) }
        messages.forEach { message ->
            if (packet.size + 2 > limit) emit()
            packet.add(timeLow); packet.add(0xf0.toByte())
            for (index in 1 until message.lastIndex) {
                if (packet.size == limit) emit(); packet.add(message[index])
            }
            if (packet.size + 2 > limit) emit(); packet.add(timeLow); packet.add(0xf7.toByte())
        }
        emit()
        return packets
    }
}
