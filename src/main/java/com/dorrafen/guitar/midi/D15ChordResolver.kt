/*
 * Turns a typed chord name into a six-string guitar voicing: a list of MIDI note numbers, one slot
 * per string, with null where no note is chosen. resolve cleans up the name and tries
 * D15ChordLibrary presets first; otherwise parse builds a ParsedChord and makeStringNotes voices
 * it. parse reads a root, an optional slash bass, a quality, one extension and altered fifths or
 * ninths. The voicing puts the bass on the lowest string, then places the tones from
 * displayIntervals in their listed order, then fills the empty higher strings from chordIntervals.
 * Any failed step makes the result null, and the object keeps no state between calls.
 */
package com.dorrafen.guitar.midi

import kotlin.math.abs

object D15ChordResolver {
    /**
     * Index 0 is the lowest string; note() adds a fret number to these values.
     */
    private val openStringNotes = listOf(40, 45, 50, 55, 59, 64) // low E to high E
    /**
     * Caps the fret that note() may return, but its fret is always 0 to 11, so no candidate is
     * ever rejected for height.
     */
    private const val maxVoicingFret = 12
    /**
     * Matches one trailing group such as "<3>" or "(3)"; stripSourceLabel removes these
     * repeatedly.
     */
    private val numericPositionSuffix = Regex("(?:<\\d+>|\\(\\d+\\))$")
    /**
     * Only these five alterations are recognised inside parentheses; other bracketed text stays in
     * the rest and is later rejected by parse's extension match.
     */
    private val parenthesizedModifier = Regex(
        "\\((b5|#5|b9|#9|no5)\\)",
        RegexOption.IGNORE_CASE
    )

    /**
     * Returns null for blank, unparseable or unvoiceable names; the result carries the trimmed
     * input name, not the normalized spelling.
     */
    fun resolve(rawName: String): D15ResolvedChord? {
        val name = rawName.trim()
        if (name.isEmpty()) return null

        // A capital M before a number means major ("CM7" is Cmaj7) and a bare one after the root
        // is a major triad ("CM" is C); "7M" stays for the parser. Both are spelled out first,
        // since the preset lookup and the parser below ignore case.
        val normalizedName = name
            .replace('♯', '#')
            .replace('♭', 'b')
            .replace(Regex("M(?=\\d)"), "maj")
            .replace(Regex("(?<!\\d)M(?![A-Za-z])"), "")
        // A preset takes precedence over any computed voicing.
        D15ChordLibrary.preset(normalizedName)?.let {
            return D15ResolvedChord(name, it.stringNotes)
        }

        val parsed = parse(normalizedName) ?: return null
        val notes = makeStringNotes(parsed) ?: return null
        return D15ResolvedChord(name, notes)
    }

    private fun parse(name: String): ParsedChord? {
        val slashParts = name.split('/')
        if (slashParts.size > 2) return null
        val noSlash = slashParts[0]
        val bassLabel = slashParts.getOrNull(1)
        val rootAndRest = parseLeadingNote(stripSourceLabel(noSlash)) ?: return null
        // "7M" and "-5" are rewritten before lowercasing, because afterwards "7M" could no longer
        // be told from "7m".
        var rest = rootAndRest.third
            .trim()
            .replace("7M", "maj7")
            .replace("-5", "b5")
            .lowercase()
            .replace("major", "maj")

        var hasFlatFive = false
        var hasSharpFive = false
        var hasFlatNine = false
        var hasSharpNine = false
        var omitsFifth = false

        // Parenthesized alterations are read and removed first, then the bare forms below are
        // searched for in what remains, so "7(b9)" and "7b9" give the same flags.
        parenthesizedModifier.findAll(rest).forEach { match ->
            when (match.groupValues[1].lowercase()) {
                "b5" -> hasFlatFive = true
                "b9" -> hasFlatNine = true
                "#5" -> hasSharpFive = true
                "#9" -> hasSharpNine = true
                "no5" -> omitsFifth = true
            }
        }
        rest = parenthesizedModifier.replace(rest, "")
        if (rest.contains("no5")) {
            omitsFifth = true
            rest = rest.replace("no5", "")
        }
        if (rest.contains("b5")) {
            hasFlatFive = true
            rest = rest.replace("b5", "")
        }
        if (rest.contains("#5")) {
            hasSharpFive = true
            rest = rest.replace("#5", "")
        }
        if (rest.contains("b9")) {
            hasFlatNine = true
            rest = rest.replace("b9", "")
        }
        if (rest.contains("#9")) {
            hasSharpNine = true
            rest = rest.replace("#9", "")
        }
        // Contradictory alterations reject the name, e.g. "7b5#5" or "no5b5".
        if (hasFlatFive && hasSharpFive) return null
        if (omitsFifth && (hasFlatFive || hasSharpFive)) return null
        if (hasFlatNine && hasSharpNine) return null

        // Branch order matters: "min" is tested before "m", and "m" skips "maj", so "maj7" stays
        // whole for the extension match; "m7" becomes MINOR with rest "7".
        var quality = Quality.MAJOR
        when {
            rest.startsWith("min") -> {
                quality = Quality.MINOR
                rest = rest.drop(3)
            }
            rest.startsWith("m") && !rest.startsWith("maj") -> {
                quality = Quality.MINOR
                rest = rest.drop(1)
            }
            rest.startsWith("dim") -> {
                quality = Quality.DIMINISHED
                rest = rest.drop(3)
            }
            rest.startsWith("aug") -> {
                quality = Quality.AUGMENTED
                rest = rest.drop(3)
            }
            rest.startsWith("sus2") -> {
                quality = Quality.SUSPENDED2
                rest = rest.drop(4)
            }
            rest.startsWith("sus4") -> {
                quality = Quality.SUSPENDED4
                rest = rest.drop(4)
            }
            // "5" means a power chord only when it is the whole remainder; "maj" alone is a plain
            // major triad.
            rest == "5" -> {
                quality = Quality.POWER
                rest = ""
            }
            rest == "maj" -> {
                rest = ""
            }
        }

        // A sus marker may follow an extension and overrides any quality found above, e.g. "7sus4"
        // becomes SUSPENDED4 with rest "7".
        val sus2 = rest.contains("sus2")
        val sus4 = rest.contains("sus4")
        if (sus2 && sus4) return null
        if (sus2) {
            quality = Quality.SUSPENDED2
            rest = rest.replace("sus2", "")
        } else if (sus4) {
            quality = Quality.SUSPENDED4
            rest = rest.replace("sus4", "")
        }

        // The remainder must match one spelling exactly; leftover text such as "7x" rejects the
        // name. "7" after "dim" becomes DIMINISHED7.
        val extension = when (rest) {
            "" -> null
            "6" -> Extension.SIXTH
            "7" -> if (quality == Quality.DIMINISHED) Extension.DIMINISHED7 else Extension.DOMINANT7
            "maj7" -> Extension.MAJOR7
            "9" -> Extension.DOMINANT9
            "maj9" -> Extension.MAJOR9
            "11" -> Extension.ELEVENTH
            "13" -> Extension.THIRTEENTH
            "add9" -> Extension.ADD9
            "add11" -> Extension.ADD11
            else -> return null
        }

        // A bass that is not a single note name makes the whole parse return null.
        val bass = bassLabel?.let {
            parseNoteName(stripSourceLabel(it)) ?: return null
        }

        return ParsedChord(
            rootName = rootAndRest.first,
            rootPC = rootAndRest.second,
            bassPC = bass,
            quality = quality,
            extension = extension,
            hasFlatFive = hasFlatFive,
            hasSharpFive = hasSharpFive,
            hasFlatNine = hasFlatNine,
            hasSharpNine = hasSharpNine,
            omitsFifth = omitsFifth
        )
    }

    /**
     * Returns the spelled root, its pitch class and the unread remainder; for "Bbm7" that is
     * ("Bb", 10, "m7").
     */
    private fun parseLeadingNote(text: String): Triple<String, Int, String>? {
        if (text.isEmpty()) return null
        // Only the letter is uppercased, so the accidental must already be '#' or 'b'.
        val first = text[0].uppercaseChar()
        if (first !in 'A'..'G') return null
        var name = first.toString()
        if (text.length > 1 && (text[1] == '#' || text[1] == 'b')) {
            name += text[1]
        }
        // Spellings missing from pitchClass, such as "E#" or "Cb", return null.
        val pc = pitchClass(name) ?: return null
        return Triple(name, pc, text.drop(name.length))
    }

    /**
     * Returns the pitch class only when the text holds a note and nothing else.
     */
    private fun parseNoteName(raw: String): Int? {
        val trimmed = raw.trim()
        // Accepts an accidental written before the letter, so "#f" reads as "F#".
        val normalized = if (
            trimmed.startsWith('#') &&
            trimmed.length >= 2 &&
            trimmed[1].uppercaseChar() in 'A'..'G'
        ) {
            "${trimmed[1].uppercaseChar()}#"
        } else {
            trimmed
        }
        val parsed = parseLeadingNote(normalized) ?: return null
        return if (parsed.third.isBlank()) parsed.second else null
    }

    /**
     * Loops until nothing changes, so "C7(2)<3>@" loses "@" and "<3>", then "(2)", and becomes
     * "C7".
     */
    private fun stripSourceLabel(raw: String): String {
        var text = raw.trim()
        while (true) {
            val next = numericPositionSuffix.replace(text.removeSuffix("@"), "").trim()
            if (next == text) return text
            text = next
        }
    }

    /**
     * Only the sharp and flat spellings listed here are known; other names return null.
     */
    private fun pitchClass(name: String): Int? = when (name) {
        "C" -> 0
        "C#", "Db" -> 1
        "D" -> 2
        "D#", "Eb" -> 3
        "E" -> 4
        "F" -> 5
        "F#", "Gb" -> 6
        "G" -> 7
        "G#", "Ab" -> 8
        "A" -> 9
        "A#", "Bb" -> 10
        "B" -> 11
        else -> null
    }

    /**
     * Voices the chord on all six strings, or returns null if the chosen notes break the chord's
     * tone set or bass.
     */
    private fun makeStringNotes(parsed: ParsedChord): List<Int?>? {
        val desiredBass = parsed.bassPC ?: parsed.rootPC
        // A slash bass outside the chord is added to the allowed pitch classes so the bass itself
        // passes the final check.
        val chordPCs = chordIntervals(parsed).map { (parsed.rootPC + it) % 12 }.uniquePCs()
            .let { if (desiredBass in it) it else (it + desiredBass).uniquePCs() }
        val priorityPCs = displayIntervals(parsed).map { (parsed.rootPC + it) % 12 }.uniquePCs()
        val notes = MutableList<Int?>(openStringNotes.size) { null }
        val used = mutableSetOf<Int>()

        // note() finds every pitch class on the lowest string, so the bass always lands on string
        // 0; C there is fret 8, note 48.
        val bass = bestBassCandidate(desiredBass) ?: return null
        notes[bass.stringIndex] = bass.note
        used += bass.stringIndex

        // Each display tone gets at most one string, in displayIntervals order, so when strings
        // run out the tones listed last (the fifth, then the root) are the ones left off.
        priorityPCs.filter { it != desiredBass }.forEach { pc ->
            bestCandidate(
                pc = pc,
                used = used,
                preferredLowest = bass.stringIndex + 1,
                minimumNote = bass.note
            )?.let {
                notes[it.stringIndex] = it.note
                used += it.stringIndex
            }
        }

        // Strings above the bass that are still empty are filled with any chord tone; a string
        // stays null when no tone lies above the bass note.
        for (stringIndex in notes.indices) {
            if (notes[stringIndex] != null || stringIndex <= bass.stringIndex) continue
            notes[stringIndex] = fillCandidate(
                stringIndex = stringIndex,
                chordPCs = chordPCs,
                preferredPCs = priorityPCs,
                minimumNote = bass.note
            )
        }

        val chosen = notes.filterNotNull()
        if (chosen.isEmpty()) return null
        val lowest = chosen.minOrNull() ?: return null
        // The lowest chosen note must sound the requested bass.
        if (lowest.pitchClass() != desiredBass) return null
        // A display tone that chordIntervals dropped rejects the chord.
        if (chosen.any { it.pitchClass() !in chordPCs }) return null
        return notes
    }

    /**
     * Builds the chord's intervals in semitones above the root; values past 12 stand for ninths,
     * elevenths and thirteenths.
     */
    private fun chordIntervals(parsed: ParsedChord): List<Int> {
        val intervals = when (parsed.quality) {
            Quality.MAJOR -> mutableListOf(0, 4, 7)
            Quality.MINOR -> mutableListOf(0, 3, 7)
            Quality.DIMINISHED -> mutableListOf(0, 3, 6)
            Quality.AUGMENTED -> mutableListOf(0, 4, 8)
            Quality.SUSPENDED2 -> mutableListOf(0, 2, 7)
            Quality.SUSPENDED4 -> mutableListOf(0, 5, 7)
            Quality.POWER -> mutableListOf(0, 7)
        }

        // Dropping the fifth removes whichever fifth the quality has: 6, 7 or 8 semitones.
        if (parsed.omitsFifth) {
            intervals.removeAll { setOf(6, 7, 8).contains(it.pitchClass()) }
        } else if (parsed.hasFlatFive) {
            intervals.removeAll { setOf(7, 8).contains(it.pitchClass()) }
            intervals += 6
        } else if (parsed.hasSharpFive) {
            intervals.removeAll { setOf(6, 7).contains(it.pitchClass()) }
            intervals += 8
        }

        when (parsed.extension) {
            null -> Unit
            Extension.SIXTH -> intervals += 9
            Extension.DOMINANT7 -> intervals += 10
            Extension.DIMINISHED7 -> intervals += 9
            Extension.MAJOR7 -> intervals += 11
            Extension.ADD9 -> intervals += 14
            Extension.ADD11 -> intervals += 17
            Extension.DOMINANT9 -> intervals += listOf(10, 14)
            Extension.MAJOR9 -> intervals += listOf(11, 14)
            Extension.ELEVENTH -> intervals += listOf(10, 14, 17)
            Extension.THIRTEENTH -> intervals += listOf(10, 14, 17, 21)
        }

        // Altered ninths remove every pitch class 2, which includes a sus2 second as well as a
        // natural ninth.
        if (parsed.hasFlatNine || parsed.hasSharpNine) {
            intervals.removeAll { it.pitchClass() == 2 }
        }
        if (parsed.hasFlatNine) {
            intervals += 13
        }
        if (parsed.hasSharpNine) {
            intervals += 15
        }

        // Keeps the first interval of each pitch class in list order.
        return intervals.uniqueIntervals()
    }

    /**
     * Orders tones by placement priority: the third or sus tone, then extensions, altered ninths,
     * the fifth, and the root last.
     */
    private fun displayIntervals(parsed: ParsedChord): List<Int> {
        val intervals = mutableListOf<Int>()
        when (parsed.quality) {
            Quality.MAJOR, Quality.AUGMENTED -> intervals += 4
            Quality.MINOR, Quality.DIMINISHED -> intervals += 3
            Quality.SUSPENDED2 -> intervals += 2
            Quality.SUSPENDED4 -> intervals += 5
            Quality.POWER -> Unit
        }

        when (parsed.extension) {
            null -> Unit
            Extension.SIXTH -> intervals += 9
            Extension.DOMINANT7 -> intervals += 10
            Extension.DIMINISHED7 -> intervals += 9
            Extension.MAJOR7 -> intervals += 11
            Extension.ADD9 -> intervals += 14
            Extension.ADD11 -> intervals += 17
            Extension.DOMINANT9 -> intervals += listOf(10, 14)
            Extension.MAJOR9 -> intervals += listOf(11, 14)
            Extension.ELEVENTH -> intervals += listOf(10, 14, 17)
            Extension.THIRTEENTH -> intervals += listOf(10, 14, 17, 21)
        }

        // As in chordIntervals, an altered ninth replaces the natural one.
        if (parsed.hasFlatNine || parsed.hasSharpNine) intervals.removeAll { it.pitchClass() == 2 }
        if (parsed.hasFlatNine) intervals += 13
        if (parsed.hasSharpNine) intervals += 15
        // Diminished and augmented qualities get their own fifth here; a flat or sharp five flag
        // is tested first.
        if (!parsed.omitsFifth) {
            intervals += when {
                parsed.hasFlatFive || parsed.quality == Quality.DIMINISHED -> 6
                parsed.hasSharpFive || parsed.quality == Quality.AUGMENTED -> 8
                else -> 7
            }
        }
        intervals += 0
        return intervals.uniqueIntervals()
    }

    /**
     * Keeps the original interval values, dropping later ones whose pitch class was already seen,
     * e.g. 0 then 12.
     */
    private fun List<Int>.uniqueIntervals(): List<Int> {
        val seen = mutableSetOf<Int>()
        return filter { seen.add(it.pitchClass()) }
    }

    /**
     * Returns pitch classes, not intervals, each once in first-seen order.
     */
    private fun List<Int>.uniquePCs(): List<Int> {
        val seen = mutableSetOf<Int>()
        return map { it.pitchClass() }.filter { seen.add(it) }
    }

    /**
     * Scans strings from lowest up and returns the first that can sound the pitch class; the score
     * is left at its default.
     */
    private fun bestBassCandidate(pc: Int): Candidate? {
        openStringNotes.indices.forEach { stringIndex ->
            val note = note(stringIndex, pc) ?: return@forEach
            return Candidate(stringIndex, note)
        }
        return null
    }

    /**
     * Picks the free string with the lowest score whose note is above minimumNote, or null if none
     * qualifies.
     */
    private fun bestCandidate(
        pc: Int,
        used: Set<Int>,
        preferredLowest: Int,
        minimumNote: Int
    ): Candidate? {
        return openStringNotes.indices
            .asSequence()
            .filter { it !in used }
            .mapNotNull { stringIndex ->
                val note = note(stringIndex, pc) ?: return@mapNotNull null
                if (note <= minimumNote) return@mapNotNull null
                val fret = note - openStringNotes[stringIndex]
                // Fret height weighs four times string distance. E over a C bass at 48 scores 28
                // on string 1, 9 on string 2, 38 on string 3, 23 on string 4 and 4 on open string
                // 5, so string 5 wins.
                val lowStringPenalty = if (stringIndex < preferredLowest) 100 else 0
                Candidate(
                    stringIndex = stringIndex,
                    note = note,
                    score = lowStringPenalty + fret * 4 + abs(stringIndex - preferredLowest)
                )
            }
            .minByOrNull { it.score }
    }

    /**
     * Picks the lowest-fret tone on one string that is above minimumNote, adding 20 to chord tones
     * outside preferredPCs; on a tie the tone earlier in the list wins.
     */
    private fun fillCandidate(
        stringIndex: Int,
        chordPCs: List<Int>,
        preferredPCs: List<Int>,
        minimumNote: Int
    ): Int? {
        val preferred = (preferredPCs + chordPCs).uniquePCs()
        return preferred.mapNotNull { pc ->
            val note = note(stringIndex, pc) ?: return@mapNotNull null
            if (note <= minimumNote) return@mapNotNull null
            val score = if (pc in preferredPCs) note - openStringNotes[stringIndex] else note - openStringNotes[stringIndex] + 20
            note to score
        }.minByOrNull { it.second }?.first
    }

    /**
     * Returns the lowest note of the pitch class on the string, between the open string and 11
     * frets up.
     */
    private fun note(stringIndex: Int, pc: Int): Int? {
        val open = openStringNotes[stringIndex]
        // For the open note 40 (pitch class 4) and pc 0, (0 - 4) % 12 is -4; adding 12 and
        // reducing again gives fret 8.
        val fret = ((pc - open.pitchClass()) % 12 + 12) % 12
        return if (fret <= maxVoicingFret) open + fret else null
    }

    /**
     * Kotlin's % keeps the dividend's sign, so adding 12 maps negatives into 0 to 11; -1 becomes
     * 11.
     */
    private fun Int.pitchClass(): Int = ((this % 12) + 12) % 12

    /**
     * Output of parse; bassPC is null when the name has no slash, and then makeStringNotes uses
     * rootPC as the bass.
     */
    private data class ParsedChord(
        val rootName: String,
        val rootPC: Int,
        val bassPC: Int?,
        val quality: Quality,
        val extension: Extension?,
        val hasFlatFive: Boolean,
        val hasSharpFive: Boolean,
        val hasFlatNine: Boolean,
        val hasSharpNine: Boolean,
        val omitsFifth: Boolean
    )

    /**
     * A string choice; only bestCandidate sets the score, and lower scores win.
     */
    private data class Candidate(
        val stringIndex: Int,
        val note: Int,
        val score: Int = 0
    )

    /**
     * Each quality selects a base triad in chordIntervals and the tone placed first in
     * displayIntervals.
     */
    private enum class Quality {
        MAJOR,
        MINOR,
        DIMINISHED,
        AUGMENTED,
        SUSPENDED2,
        SUSPENDED4,
        POWER
    }

    /**
     * DIMINISHED7 is chosen only for "7" after a diminished quality, and adds 9 semitones instead
     * of 10.
     */
    private enum class Extension {
        SIXTH,
        DOMINANT7,
        DIMINISHED7,
        MAJOR7,
        ADD9,
        ADD11,
        DOMINANT9,
        MAJOR9,
        ELEVENTH,
        THIRTEENTH
    }
}
