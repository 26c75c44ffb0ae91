/*
 * Parses a 15-byte frame into an event, a listed preset, a note and a velocity. It returns null on
 * any length, header, terminator, data-byte, event, checksum or preset mismatch.
 */
package com.dorrafen.guitar.midi

data class D15PaletteFrame(val event: Int, val preset: D15PalettePreset, val note: Int, val velocity: Int) {
    companion object {
        fun parse(data: ByteArray): D15PaletteFrame? {
            val frame = data.map { it.toInt() and 0xFF }
            if (frame.size != 15 || frame.take(6) != listOf(0xF0, 0x7D, 0x15, 0x45, 0x01, 0x38) || frame[14] != 0xF7) return null
            if (frame.subList(1, 14).any { it > 0x7F }) return null
            if (frame[6] !in 0..3 || frame.subList(1, 12).sum() != ((frame[12] and 0x7F) or ((frame[13] and 0x7F) shl 7))) return null
            // The bank is two 7-bit bytes, low first, so 0x00 then 0x01 gives 128.
            val bank = (frame[7] and 0x7F) or ((frame[8] and 0x7F) shl 7)
            val preset = D15PalettePreset.all.firstOrNull { it.bank == bank && it.program == frame[9] } ?: return null
            return D15PaletteFrame(frame[6], preset, frame[10], frame[11])
        }
    }
}
