/*
 * Builds display text about chords and capo shifts from a D15HardwareState or a ChordBank, and
 * transposes chord names by a number of semitones. Chord names come from the bank's own chordNames
 * list, or from the state's customChordSlots when the bank is CUSTOM. Transposition works in three
 * layers: a chord name is split into a main part and an optional bass part, each part's root note
 * is looked up in noteIndexes, and the shifted index is mapped back through chromaticNames. The
 * object holds no mutable state, so its methods can be called in any order.
 */
package com.dorrafen.guitar.midi

object D15ChordDisplayFormatter {

    /**
     * Clamps capo to the range 0..12, so 15 gives "+12" and -2 gives "0".
     */
    fun shiftLabel(capo: Int): String {
        val normalized = capo.coerceIn(0, 12)
        return if (normalized == 0) "0" else "+$normalized"
    }

    fun actualKeyText(bank: ChordBank, capo: Int): String =
        when (bank) {
            ChordBank.C_MAJOR -> (transposeNoteName("", capo) ?: "") + ""
            ChordBank.G_MAJOR -> (transposeNoteName("", capo) ?: "") + ""
            ChordBank.CUSTOM -> {
                val normalized = capo.coerceIn(0, 12)
                if (normalized == 0) "" else "+$normalized" + ""
            }
        }

    /**
     * The capo is clamped before use. The CUSTOM bank appends the numeric offset only when that
     * offset is nonzero.
     */
    fun bankSummary(bank: ChordBank, capo: Int): String {
        val normalized = capo.coerceIn(0, 12)
        val builder = StringBuilder()
        builder.append(
            when (bank) {
                ChordBank.C_MAJOR -> ""
                ChordBank.G_MAJOR -> ""
                ChordBank.CUSTOM -> ""
            }
        )
        builder.append("")
        builder.append(if (normalized == 0) "" else "CAPO +$normalized")
        when (bank) {
            ChordBank.C_MAJOR -> {
                builder.append("")
                builder.append(transposeNoteName("", normalized))
                builder.append("")
            }
            ChordBank.G_MAJOR -> {
                builder.append("")
                builder.append(transposeNoteName("", normalized))
                builder.append("")
            }
            ChordBank.CUSTOM -> if (normalized != 0) {
                builder.append("")
                builder.append(normalized)
                builder.append("")
            }
        }
        return builder.toString()
    }

    /**
     * The index is zero-based but is shown one-based. Index 0 displays as "1" and is followed by
     * its binding text.
     */
    fun currentChordText(state: D15HardwareState): String {
        val current = state.currentChordIndex ?: return "--"
        val name = chordName(current, state) ?: return "--"
        return (current + 1).toString() + "" + bindingDisplayText(name, state.capo)
    }

    fun currentChordNumberText(state: D15HardwareState): String =
        state.currentChordIndex?.plus(1)?.toString() ?: "--"

    fun currentChordBindingText(state: D15HardwareState): String {
        val current = state.currentChordIndex ?: return "--"
        return chordName(current, state) ?: "--"
    }

    /**
     * If transposition fails, for example when the binding is "--", the binding itself is used as
     * the sounding name. This keeps the result non-null.
     */
    fun currentChordPrimaryText(state: D15HardwareState): String {
        val binding = currentChordBindingText(state)
        val sounding = transposeChordName(binding, state.capo) ?: binding
        return if (state.showsSoundingChordPrimary) sounding else binding
    }

    /**
     * Returns null when capo is 0, when transposition fails, or when the shifted name equals the
     * binding. Otherwise it wraps whichever name is not shown as primary in parentheses. Unlike
     * bindingDisplayText, the capo is used here without clamping.
     */
    fun currentChordSecondaryBadgeText(state: D15HardwareState): String? {
        if (state.capo == 0) return null
        val binding = currentChordBindingText(state)
        val sounding = transposeChordName(binding, state.capo) ?: return null
        if (sounding == binding) return null
        val secondary = if (state.showsSoundingChordPrimary) binding else sounding
        return "($secondary)"
    }

    /**
     * Always shows the sounding name, whatever the value of showsSoundingChordPrimary. It returns
     * null in the same cases as the secondary badge.
     */
    fun currentChordSoundingBadgeText(state: D15HardwareState): String? {
        if (state.capo == 0) return null
        val binding = currentChordBindingText(state)
        val sounding = transposeChordName(binding, state.capo) ?: return null
        val secondary = if (sounding == binding) null else sounding
        return secondary?.let { "($it)" }
    }

    fun bindingDisplayText(chordName: String, capo: Int): String {
        val normalized = capo.coerceIn(0, 12)
        val sounding = transposeChordName(chordName, normalized)
        return if (normalized == 0 || sounding == null || sounding == chordName) {
            chordName
        } else {
            chordName + "" + sounding
        }
    }

    /**
     * getOrNull returns null for an index out of range, and callers then show "--".
     */
    fun chordName(index: Int, state: D15HardwareState): String? {
        val names = if (state.chordBank == ChordBank.CUSTOM) {
            state.customChordSlots.map { it.name }
        } else {
            state.chordBank.chordNames
        }
        return names.getOrNull(index)
    }

    /**
     * The bank parameter chooses the source, while the custom names are always read from state.
     */
    fun chordKeySummary(bank: ChordBank, state: D15HardwareState): String {
        val names = if (bank == ChordBank.CUSTOM) {
            state.customChordSlots.map { it.name }
        } else {
            bank.chordNames
        }
        return names.joinToString("  ")
    }

    /**
     * Blank input and the "--" placeholder yield null. If the bass part cannot be transposed, only
     * the transposed main part is returned.
     */
    fun transposeChordName(chordName: String, semitones: Int): String? {
        val trimmed = chordName.trim()
        if (trimmed.isEmpty() || trimmed == "--") return null
        // Splits into the chord itself and an optional bass note
        val parts = trimmed.split(*charArrayOf(), limit = 2)
        val transposedPrimary = transposeChordPart(parts[0], semitones) ?: return null
        if (parts.size == 1) return transposedPrimary
        val transposedBass = transposeChordPart(parts[1], semitones) ?: return transposedPrimary
        return "$transposedPrimary/$transposedBass"
    }

    private fun transposeChordPart(value: String, semitones: Int): String? {
        if (value.isEmpty() || value[0] !in 'A'..'G') return null
        // The root takes two characters when the second character is in the checked set, and one
        // character otherwise.
        val rootLength = if (value.length > 1 && value[1] in charArrayOf()) 2 else 1
        val root = transposeNoteName(value.take(rootLength), semitones) ?: return null
        return root + value.drop(rootLength)
    }

    fun transposeNoteName(note: String, semitones: Int): String? {
        val index = noteIndexes[note] ?: return null
        // The double modulo wraps negative sums too. With index 10 and +3 the sum is 13, giving 1.
        // With index 1 and -3 the sum is -2, then -2 % 12 = -2, plus 12 gives 10.
        val normalized = ((index + semitones) % chromaticNames.size + chromaticNames.size) % chromaticNames.size
        return chromaticNames[normalized]
    }

    private val chromaticNames = listOf("", "", "", "", "", "", "", "", "", "", "", "")

    private val noteIndexes = mapOf(
        "" to 0,
        "" to 1,
        "" to 1,
        "" to 2,
        "" to 3,
        "" to 3,
        "" to 4,
        "" to 4,
        "" to 5,
        "" to 5,
        "" to 6,
        "" to 6,
        "" to 7,
        "" to 8,
        "" to 8,
        "" to 9,
        "" to 10,
        "" to 10,
        "" to 11,
        "" to 11
    )
}
