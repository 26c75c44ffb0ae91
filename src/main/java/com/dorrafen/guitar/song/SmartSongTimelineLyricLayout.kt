/*
 * Splits lyrics into one section per chord. Each section runs from the chord's beat to the next
 * chord's beat, or to beat plus resolvedDuration for the last chord, and the lyrics are found in
 * one sorted pointer pass.
 */
package com.dorrafen.guitar.song

internal fun smartSongTimelineLyricSections(
    chords: List<ChordEvent>,
    lyrics: List<LyricEvent>
): List<SmartSongTimelineLyricSection> {
    if (chords.isEmpty()) return emptyList()

    val orderedLyrics = lyrics
        .asSequence()
        .filterNot { it.isLineMarker }
        .sortedWith(compareBy({ it.beat }, { it.id }))
        .toList()
    val sections = mutableListOf<SmartSongTimelineLyricSection>()
    var rangeStart = 0

    chords.forEachIndexed { chordIndex, chord ->
        val nextBeat = chords.getOrNull(chordIndex + 1)?.beat
            ?: (chord.beat + chord.resolvedDuration)
        // A chord that does not end after it starts gets no section, and chordIndex still refers
        // to its place in the input list.
        if (nextBeat <= chord.beat) return@forEachIndexed

        // Both sides advance monotonically, so the pass stays linear.
        while (rangeStart < orderedLyrics.size &&
            orderedLyrics[rangeStart].beat < chord.beat
        ) {
            // Lyrics before this chord that no earlier section claimed, such as those under a
            // skipped chord, are left out.
            rangeStart += 1
        }
        var rangeEnd = rangeStart
        while (rangeEnd < orderedLyrics.size && orderedLyrics[rangeEnd].beat < nextBeat) {
            rangeEnd += 1
        }
        sections += SmartSongTimelineLyricSection(
            chordIndex = chordIndex,
            startBeat = chord.beat,
            endBeat = nextBeat,
            lyrics = orderedLyrics.subList(rangeStart, rangeEnd)
        )
        // The next chord starts searching where this section ended, so no lyric is placed in two
        // sections.
        rangeStart = rangeEnd
    }

    return sections
}
