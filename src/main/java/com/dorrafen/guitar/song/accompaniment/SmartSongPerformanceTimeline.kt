/*
 * Turns authored ticks into timeline beats: beat = (tick / ticksPerBeat − performanceBeatOffset) /
 * scale. Each track is converted and sorted by beat once, at construction. Guitar notes also get
 * an expression velocity from a context built from the bars. Queries take a half-open beat window
 * and are answered with two binary searches over that sorted list.
 */
package com.dorrafen.guitar.song.accompaniment

import com.dorrafen.guitar.song.SongBar

/**
 * Converts authored document ticks into timeline beats, sorted per track.
 */
class SmartSongPerformanceTimeline(
    document: SmartSongAccompanimentDocument,
    bars: List<SongBar> = emptyList(),
) {
    private val scale = document.performanceBeatsPerTimelineBeat
    private val ticksPerBeat = document.ticksPerBeat.toDouble()
    private val notesByTrack: Map<SmartSongNotationTrack, List<SmartSongTimelineNote>> = run {
        val rawGuitar = document.guitar?.notes.orEmpty()
        val guitar = normalize(rawGuitar, document)
        val context = SmartSongGuitarExpression.Context(bars)
        val fretted = guitar.map {
            SmartSongGuitarExpression.Note(
                beat = it.beat,
                pitch = it.note,
                velocity = it.velocity,
            )
        }
        // shaped lines up index for index with guitar, because fretted is mapped one to one from
        // it; the copy below relies on that.
        val shaped = context.sourceVelocities(fretted)
        mapOf(
            SmartSongNotationTrack.GUITAR to guitar.mapIndexed { index, note ->
                note.copy(expressionVelocity = shaped[index])
            },
            SmartSongNotationTrack.MELODY to normalize(document.melody.notes, document),
            SmartSongNotationTrack.DRUMS to normalize(document.drums.notes, document),
        )
    }

    /**
     * Example: 1920 total ticks at 480 per beat is 4 beats. With offset 1 and scale 2, that gives
     * (4 − 1) / 2 = 1.5. A negative result clamps to 0.
     */
    val timelineLength = ((document.totalTicks / ticksPerBeat - document.performanceBeatOffset) / scale)
        .coerceAtLeast(0.0)

    fun timelineBeatsPerSecond(bpm: Int): Double {
        // A tempo of 240 clamps to 180, and with scale 2 that gives 180 / 60 / 2 = 1.5 timeline
        // beats per second.
        val clampedBpm = bpm.coerceIn(40, 180)
        return clampedBpm / 60.0 / scale
    }

    fun notesInHalfOpenRange(
        track: SmartSongNotationTrack,
        startBeat: Double,
        endBeat: Double,
    ): List<SmartSongTimelineNote> {
        require(startBeat.isFinite() && endBeat.isFinite() && endBeat >= startBeat)
        val notes = notesByTrack.getValue(track)
        val start = lowerBound(notes, startBeat)
        // Both bounds are the first index whose beat is not below the target. So a note at
        // startBeat is included, one at endBeat is excluded, and equal bounds give an empty view.
        val end = lowerBound(notes, endBeat)
        return notes.subList(start, end)
    }

    private fun normalize(
        notes: List<SmartSongAccompanimentNote>,
        document: SmartSongAccompanimentDocument,
    ): List<SmartSongTimelineNote> = notes.map { note ->
        SmartSongTimelineNote(
            beat = (note.tick / ticksPerBeat - document.performanceBeatOffset) / scale,
            durationBeats = note.durationTicks / ticksPerBeat / scale,
            note = note.note,
            velocity = note.velocity,
            pitchBends = note.pitchBends.map { bend ->
                SmartSongTimelinePitchBend(
                    offsetBeats = bend.offsetTicks / ticksPerBeat / scale,
                    semitones = bend.semitones,
                )
            },
        )
    }.sortedBy(SmartSongTimelineNote::beat)

    private fun lowerBound(notes: List<SmartSongTimelineNote>, beat: Double): Int {
        var low = 0
        var high = notes.size
        while (low < high) {
            val middle = (low + high) ushr 1
            if (notes[middle].beat < beat) low = middle + 1 else high = middle
        }
        return low
    }
}
