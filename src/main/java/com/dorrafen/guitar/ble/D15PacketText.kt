/*
 * Formats bytes as uppercase two-digit hex separated by single spaces, so 0x0A, 0xF0 gives "0A
 * F0", and empty input gives an empty string.
 */
package com.dorrafen.guitar.ble

internal object D15PacketText {
    private const val HEX = "0123456789ABCDEF"
    fun hex(bytes: ByteArray): String {
        if (bytes.isEmpty()) return ""
        val value = CharArray(bytes.size * 3 - 1)
        var index = 0
        bytes.forEach { byte ->
            if (index > 0) value[index++] = ' '
            val octet = byte.toInt() and 0xff
            value[index++] = HEX[octet ushr 4]
            value[index++] = HEX[octet and 0xf]
        }
        return String(value)
    }
}
