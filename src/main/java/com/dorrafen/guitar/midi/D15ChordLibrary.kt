/*
 * Holds a fixed table of guitar chord presets and looks them up by name, by bank or by numeric id
 * plus notes. Each preset's chordId is its 1-based position in protocolNames. Its string notes
 * come from a text block parsed once when the object initializes. Name lookups ignore case.
 */
package com.dorrafen.guitar.midi

object D15ChordLibrary {
    /**
     * The list order sets the ids: "A" gets chordId 1 and the last entry, "Am/E", gets 88, so
     * reordering or inserting names shifts every later id.
     */
    private val protocolNames = listOf(
        "A", "A6", "A7", "A9", "Aadd9", "Ab", "Ab7", "Abm", "Am", "Am7", "Amaj7",
        "Asus2", "Asus4", "B", "B7", "Bb", "Bb7", "Bbm", "Bm", "Bm7", "Bm7b5",
        "C", "C/E", "C6", "C7", "C9", "Cadd9", "C#", "C#7", "C#m", "C#m7",
        "Cmaj7", "Csus2", "Csus4", "D", "D/F#", "D6", "D7", "D9", "D#7", "D#m",
        "Dm", "Dm7", "Dmaj7", "Dsus2", "Dsus4", "E", "E6", "E7", "E9", "Eadd9",
        "Eb", "Eb7", "Ebm", "Em", "Em7", "Emaj7", "Esus4", "F", "F/A", "F7",
        "Fadd9", "F#7", "F#m", "F#m7", "Fm", "Fm7", "Fmaj7", "Fsus4", "G",
        "G/B", "G6", "G7", "Gadd9", "Gm", "Gm7", "Gmaj7", "Gsus4", "Bdim",
        "F#dim", "C/G", "D/A", "Em/B", "Em/D", "F/C", "G/D", "Am/C", "Am/E",
    )
    /**
     * Keys are lowercased so that the parse below can match names in any case; for example "C#m"
     * maps to "c#m" to 30.
     */
    private val protocolIds = protocolNames.mapIndexed { index, name -> name.lowercase() to index + 1 }.toMap()

    // One chord per line: name|six string notes from low to high, "x" for a muted string.
    private val encodedPresets = """
        A|x,45,52,57,61,64
        A6|x,45,52,57,61,66
        A7|x,45,52,55,61,64
        A9|x,45,52,59,61,67
        Aadd9|x,45,52,59,61,64
        Ab|44,51,56,60,63,68
        Ab7|44,51,54,60,63,68
        Abm|44,51,56,59,63,68
        Am|x,45,52,57,60,64
        Am/C|x,48,52,57,60,64
        Am/E|40,45,52,57,60,64
        Am7|x,45,52,55,60,64
        Amaj7|x,45,52,56,61,64
        Asus2|x,45,52,57,59,64
        Asus4|x,45,52,57,62,64
        B|x,47,54,59,63,66
        B7|x,47,51,57,59,66
        Bb|x,46,53,58,62,65
        Bb7|x,46,53,56,62,65
        Bbm|x,46,53,58,61,65
        Bm|x,47,54,59,62,66
        Bm7|x,47,54,57,62,66
        Bm7b5|x,47,53,57,62,x
        Bdim|x,47,53,59,62,65
        C|x,48,52,55,60,64
        C/E|40,48,52,55,60,64
        C/G|43,48,52,55,60,64
        C6|x,48,52,57,60,64
        C7|x,48,52,58,60,64
        C9|x,48,52,58,62,67
        Cadd9|x,48,52,55,62,64
        C#|x,49,56,61,65,68
        C#7|x,49,56,59,65,68
        C#m|x,49,56,61,64,68
        C#m7|x,49,56,59,64,68
        Cmaj7|x,48,52,55,59,64
        Csus2|x,48,50,55,62,67
        Csus4|x,48,53,55,60,65
        D|x,x,50,57,62,66
        D/F#|42,x,50,57,62,66
        D/A|x,45,50,57,62,66
        D6|x,x,50,57,59,66
        D7|x,x,50,57,60,66
        D9|x,50,54,60,64,x
        D#7|x,51,58,61,67,70
        D#m|x,51,58,63,66,70
        Dm|x,x,50,57,62,65
        Dm7|x,x,50,57,60,65
        Dmaj7|x,x,50,57,61,66
        Dsus2|x,x,50,57,62,64
        Dsus4|x,x,50,57,62,67
        E|40,47,52,56,59,64
        E6|40,47,52,56,61,64
        E7|40,47,50,56,59,64
        E9|40,47,50,56,59,66
        Eadd9|40,47,54,56,59,64
        Eb|x,51,58,63,67,70
        Eb7|x,51,58,61,67,70
        Ebm|x,51,58,63,66,70
        Em|40,47,52,55,59,64
        Em/B|x,47,52,55,59,64
        Em/D|x,x,50,55,59,64
        Em7|40,47,52,55,62,64
        Emaj7|40,47,51,56,59,64
        Esus4|40,47,52,57,59,64
        F|41,48,53,57,60,65
        F/A|x,45,48,53,60,65
        F/C|x,48,53,57,60,65
        F7|41,48,51,57,60,65
        Fadd9|41,48,53,57,62,67
        F#7|42,49,52,58,61,66
        F#dim|42,x,54,57,60,x
        F#m|42,49,54,57,61,66
        F#m7|42,49,52,57,61,66
        Fm|41,48,53,56,60,65
        Fm7|41,48,51,56,60,65
        Fmaj7|x,48,53,57,60,64
        Fsus4|41,48,53,58,60,65
        G|43,47,50,55,59,67
        G/B|x,47,50,55,62,67
        G/D|x,x,50,55,59,67
        G6|43,47,50,55,59,64
        G7|43,47,50,55,59,65
        Gadd9|43,47,50,57,59,67
        Gm|43,50,55,58,62,67
        Gm7|43,50,53,58,62,67
        Gmaj7|43,47,50,55,59,66
        Gsus4|43,48,50,55,60,67
    """.trimIndent()

    /**
     * getValue throws if a preset name has no entry in protocolNames, and a token other than "x"
     * that is not an integer makes toInt throw, so either mistake fails object initialization. For
     * example, "D|x,x,50,57,62,66" becomes chordId 35 with notes [null, null, 50, 57, 62, 66].
     */
    val presets: List<D15CustomChordSlot> = encodedPresets.lineSequence().filter { it.isNotBlank() }.map { line ->
        val (name, notes) = line.split('|', limit = 2)
        D15CustomChordSlot(
            chordId = protocolIds.getValue(name.lowercase()),
            name = name,
            stringNotes = notes.split(',').map { note -> if (note == "x") null else note.toInt() },
        )
    }.toList()

    /**
     * Linear scan that returns the first preset whose name matches ignoring case, or null when
     * none does.
     */
    fun preset(name: String): D15CustomChordSlot? = presets.firstOrNull { it.name.equals(name, ignoreCase = true) }

    /**
     * Returns the presets in the bank's own chord order; it throws IllegalArgumentException for
     * the custom bank or for any name without a preset.
     */
    fun slotsFrom(bank: ChordBank): List<D15CustomChordSlot> {
        require(bank != ChordBank.CUSTOM) { "自定义组不能作为复制模板" }
        return bank.chordNames.map { name ->
            requireNotNull(preset(name)) { "基础和弦组缺少预设：$name" }
        }
    }

    /**
     * An id within 1..88 keeps that preset's id and name but takes the given notes; for example,
     * id 35 gives "D" with the passed notes. An out-of-range id such as 89 falls back to the first
     * preset with identical notes, keeping that preset's own id. If no preset matches, it falls
     * back to "Custom 89".
     */
    fun preset(chordId: Int, notes: List<Int?>): D15CustomChordSlot =
        protocolNames.getOrNull(chordId - 1)?.let(::preset)?.copy(stringNotes = notes)
            ?: presets.firstOrNull { it.stringNotes == notes }
            ?: D15CustomChordSlot(chordId, "Custom $chordId", notes)
}
