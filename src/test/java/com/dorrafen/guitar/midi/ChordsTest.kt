/*
 * Checks the chord model without a device. It covers resolving chord names into six per-string
 * MIDI notes, the fixed chord banks and their control-change values, and the display text for the
 * key being held. It also covers turning hardware settings into controller-value pairs and the
 * SysEx packets that carry a custom bank. Where only the chord's tones matter, notes are compared
 * by pitch class (note mod 12). A null string note means that string is not played.
 */
package com.dorrafen.guitar.midi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ChordsTest {
    @Test
    fun resolvesPresetsAndParsedChordsWithMutedStringsAsNull() {
        // Surrounding spaces are trimmed. The C shape leaves the lowest string unplayed and sounds
        // 48, 52, 55, 60 and 64: C, E, G, C, E.
        assertEquals(listOf(null, 48, 52, 55, 60, 64), D15ChordResolver.resolve(" C ")!!.stringNotes)
        // ♯ is normalised for the preset lookup; the name stays as written.
        val sharp = D15ChordResolver.resolve("C♯m")!!
        assertEquals("C♯m", sharp.name)
        assertEquals(D15ChordLibrary.preset("C#m")!!.stringNotes, sharp.stringNotes)
        // Not a preset: built from the chord tones, lowest sounding note is the slash bass.
        val parsed = D15ChordResolver.resolve("Bb/D")!!.stringNotes
        assertEquals(6, parsed.size)
        assertEquals(2, parsed.filterNotNull().min() % 12)
        // Empty text, a root outside A–G, and a name with two slashes all give null.
        assertNull(D15ChordResolver.resolve(""))
        assertNull(D15ChordResolver.resolve("H7"))
        assertNull(D15ChordResolver.resolve("C/E/G"))
    }

    @Test
    fun chordsSoundTheirOwnTones() {
        // Reduces a chord to the set of pitch classes it sounds, ignoring octave and unplayed
        // strings.
        fun tones(name: String) = D15ChordResolver.resolve(name)!!.stringNotes.filterNotNull().map { it % 12 }.toSet()
        // G=7, C=0, D=2: the fourth replaces the third.
        assertEquals(setOf(7, 0, 2), D15ChordLibrary.preset("Gsus4")!!.stringNotes.filterNotNull().map { it % 12 }.toSet())
        // A capital M is major, before a seven or alone.
        assertEquals(tones("Cmaj7"), tones("CM7"))
        assertEquals(tones("C"), tones("CM"))
        // A flat ninth on a thirteenth chord takes the natural ninth's place.
        assertTrue(1 in tones("C13b9") && 2 !in tones("C13b9"))
    }

    @Test
    fun displayNamesTheChordOfTheCurrentBankKey() {
        // In the G major bank, index 3 is the fourth key, shown as number 4 with F#dim. Index 8 is
        // past the eight keys and null means no key; both show as --.
        val g = D15HardwareState(chordBank = ChordBank.G_MAJOR, currentChordIndex = 3)
        assertEquals("F#dim", D15ChordDisplayFormatter.currentChordBindingText(g))
        assertEquals("4", D15ChordDisplayFormatter.currentChordNumberText(g))
        assertEquals("4F#dim", D15ChordDisplayFormatter.currentChordText(g))
        // In the custom bank, index 7 holds G7.
        val custom = g.copy(chordBank = ChordBank.CUSTOM, currentChordIndex = 7)
        assertEquals("G7", D15ChordDisplayFormatter.currentChordBindingText(custom))
        assertEquals("--", D15ChordDisplayFormatter.currentChordText(g.copy(currentChordIndex = 8)))
        assertEquals("--", D15ChordDisplayFormatter.currentChordText(g.copy(currentChordIndex = null)))
        assertEquals("+12", D15ChordDisplayFormatter.shiftLabel(15))
    }

    @Test
    fun banksAreEightPresetsAndRoundTripTheirCCValue() {
        // Every preset bank gives exactly its eight chord names in order. CUSTOM has no fixed
        // chords, so slotsFrom throws for it.
        for (bank in ChordBank.entries.filter { it != ChordBank.CUSTOM }) {
            val slots = D15ChordLibrary.slotsFrom(bank)
            assertEquals(bank.chordNames, slots.map { it.name })
            assertEquals(8, slots.size)
        }
        // fromCC inverts ccValue for every bank, and 99, which no bank uses, gives null.
        ChordBank.entries.forEach { assertEquals(it, ChordBank.fromCC(it.ccValue)) }
        assertNull(ChordBank.fromCC(99))
        assertTrue(runCatching { D15ChordLibrary.slotsFrom(ChordBank.CUSTOM) }.isFailure)
    }

    @Test
    fun hardwareSettingsBecomeControlChanges() {
        // BPM is split into a high and a low 7-bit part on controllers 48 and 43: 150 = 1×128 +
        // 22. A BPM of 10 comes out as 40, and a capo of 20 goes out as 12.
        assertEquals(listOf(48 to 1, 43 to 22), D15HardwareCommand.SetBPM(150).toMIDIControlChanges())
        assertEquals(listOf(48 to 0, 43 to 40), D15HardwareCommand.SetBPM(10).toMIDIControlChanges())
        assertEquals(listOf(42 to 12), D15HardwareCommand.SetCapo(20).toMIDIControlChanges())
        assertEquals(listOf(44 to ChordBank.G_MAJOR.ccValue), D15HardwareCommand.SetChordBank(ChordBank.G_MAJOR).toMIDIControlChanges())
        assertEquals(listOf(41 to 1), D15HardwareCommand.SetStyle(HardwarePlayStyle.STRUM).toMIDIControlChanges())
        assertEquals(listOf(45 to 1), D15HardwareCommand.RequestState.toMIDIControlChanges())
    }

    @Test
    fun customChordBankGoesOutAsSysExAndComesBackFromTheReply() {
        val slots = D15ChordLibrary.slotsFrom(ChordBank.G_MAJOR)
        // makeSetBank packs all eight slots into one packet of FULL_PACKET_SIZE bytes, with the
        // command at index 5.
        val set = D15CustomChordProtocol.makeSetBank(slots)
        assertEquals(D15CustomChordProtocol.FULL_PACKET_SIZE, set.size)
        assertEquals(D15CustomChordProtocol.SET_BANK, set[5].toInt())
        // The guitar answers with the same layout under the bank-response command.
        val reply = reframe(set, D15CustomChordProtocol.BANK_RESPONSE)
        val parsed = D15CustomChordProtocol.parseBankResponse(reply)!!
        assertEquals(slots.map { it.chordId to it.stringNotes }, parsed.map { it.chordId to it.stringNotes })
        // Looking each id and its notes back up in the library rebuilds the original slots, names
        // included.
        assertEquals(slots, parsed.map { D15ChordLibrary.preset(it.chordId, it.stringNotes) })
        // A changed voicing keeps the name of its id; unknown ids fall back to "Custom".
        assertEquals("G", D15ChordLibrary.preset(70, listOf(43, 47, 50, 55, 59, 59)).name)
        assertEquals("Custom 500", D15ChordLibrary.preset(500, listOf(40, null, null, null, null, null)).name)

        // The set packet is not accepted as a reply, since its command is SET_BANK.
        assertNull(D15CustomChordProtocol.parseBankResponse(set))
        // Changing a byte without reframing leaves the checksum stale, so parsing fails.
        val corrupt = reply.copyOf().also { it[8] = (it[8] + 1).toByte() }
        assertNull(D15CustomChordProtocol.parseBankResponse(corrupt))
        // After reframing the checksum is valid again, yet zeroing these six bytes still makes the
        // reply invalid.
        val silentSlot = reply.copyOf().also { for (i in 8..13) it[i] = 0 }
        assertNull(D15CustomChordProtocol.parseBankResponse(reframe(silentSlot, D15CustomChordProtocol.BANK_RESPONSE)))
        assertTrue(D15CustomChordProtocol.isAck(reframe(D15CustomChordProtocol.makeReadRequest(), D15CustomChordProtocol.ACK)))
        assertFalse(D15CustomChordProtocol.isAck(D15CustomChordProtocol.makeReadRequest()))
    }

    /**
     * Re-wraps a packet's body under another command. It drops the six bytes up to and including
     * the command, and the last three bytes (checksum and end), then lets `frame` add new ones.
     */
    private fun reframe(packet: ByteArray, command: Int): ByteArray {
        val body = packet.map { it.toInt() and 0xFF }.subList(6, packet.size - 3)
        return frame(command, body)
    }
}
