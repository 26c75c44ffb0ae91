/*
 * Builds outgoing SysEx frames that light guitar keys and describe the guidance context. update
 * and updateContext each compare the new state with what they last sent and return null when
 * nothing needs sending. Unchanged active state is resent no more often than every 500 ms. Each
 * stream has its own 14-bit sequence counter, and both carry the session number.
 */
package com.dorrafen.guitar.midi

import kotlin.random.Random

// SysEx frame: header, command, payload, 14-bit checksum over everything after 0xF0, end byte
internal fun frame(command: Int, payload: List<Int>): ByteArray {
    val bytes = mutableListOf(0xF0, 0x7D, 0x15, 0x45, 1, command)
    bytes += payload
    // Before any payload, the bytes after F0 with command 0x11 sum to 233, giving checksum bytes
    // 105 and 1.
    val checksumValue = bytes.drop(1).sum()
    bytes += checksumValue and 0x7F
    bytes += (checksumValue and 0x3FFF) shr 7
    bytes += 0xF7
    return bytes.map { it.toByte() }.toByteArray()
}

/**
 * The low 7 bits come first, so 300 gives [44, 2]; bits above 13 are lost.
 */
private fun bits14(value: Int): List<Int> = listOf(value and 0x7F, (value shr 7) and 0x7F)

class D15KeyGuidanceSender(session: Int = Random.nextInt(1, 16384)) {
    private val session = session.coerceIn(1, 16383)
    private var sequence = 0
    private var contextSequence = 0
    private var lastHint: D15KeyGuidanceHint? = null
    private var lastContext: List<Int>? = null
    private var lastSentAt = 0L
    private var contextSentAt = 0L

    fun update(hint: D15KeyGuidanceHint?, active: Boolean, nowMillis: Long): ByteArray? {
        val usableHint = hint?.takeIf { active && it.keyIndex in 0..7 }
        if (usableHint == null && lastHint == null) return null
        // A cleared hint goes out once as an all-zero frame; after that, null hints send nothing.
        if (usableHint == lastHint && nowMillis - lastSentAt < 500) return null

        val colour = usableHint?.let { D15KeyPalette.colors[it.keyIndex] } ?: D15KeyRGB(0, 0, 0)
        // One bit per key, so key 3 gives mask 8.
        val keyMask = usableHint?.let { 1 shl it.keyIndex } ?: 0
        val brightness = if (usableHint == null) 0 else 20
        val payload = bits14(session) +
            bits14(sequence) +
            bits14(keyMask) +
            listOf(brightness) +
            bits14(colour.red) +
            bits14(colour.green) +
            bits14(colour.blue) +
            listOf(usableHint?.phase?.value ?: 0)

        // The sequence wraps from 16383 back to 0.
        sequence = (sequence + 1) and 0x3fff
        lastHint = usableHint
        lastSentAt = nowMillis
        return frame(0x11, payload)
    }

    fun updateContext(active: Boolean, state: D15FollowGuidance, nowMillis: Long): ByteArray? {
        val key = state.currentKey?.takeIf { active && it in 0..7 }
        val capabilities = if (active) {
            (if (state.decorations) 3 else 1) or
                (if (state.arpeggioCue) 4 else 0) or
                (if (state.autoFullBlockOnTap && key != null) 8 else 0)
        } else {
            0
        }
        val values = listOf(
            capabilities,
            key ?: 0x7f,
            if (key == null) 0 else state.currentLevel.coerceIn(0, 24),
            if (active) 20 else 0,
        )
        if (!active && lastContext == null) return null
        // The inactive context is sent once and then suppressed; an unchanged active context
        // repeats every 500 ms.
        if (values == lastContext && (!active || nowMillis - contextSentAt < 500)) return null

        val packet = frame(0x12, bits14(session) + bits14(contextSequence) + values)
        contextSequence = (contextSequence + 1) and 0x3fff
        lastContext = values
        contextSentAt = nowMillis
        return packet
    }
}
