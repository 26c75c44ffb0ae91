/*
 * Holds one accompaniment track's instrument program and notes, along with derived facts about its
 * pitch-bent notes.
 */
package com.dorrafen.guitar.song.accompaniment

data class SmartSongAccompanimentTrack(
    val name: String,
    val program: Int,
    val notes: List<SmartSongAccompanimentNote>
) {
    val hasPitchBends: Boolean
        get() = notes.any { note -> note.pitchBends.isNotEmpty() }

    // Peak number of pitch-bent notes sounding at the same time.
    val pitchChannelCount: Int by lazy {
        // Each bent note adds +1 at its start and -1 at its end. At equal ticks -1 sorts first, so
        // notes [0,10) and [10,20) peak at 1, not 2.
        notes
            .filter { note -> note.pitchBends.isNotEmpty() }
            .flatMap { note ->
                listOf(
                    note.tick to +1,
                    (note.tick + note.durationTicks) to -1
                )
            }
            .sortedWith(compareBy<Pair<Int, Int>> { it.first }.thenBy { it.second })
            .fold(0 to 0) { (active, peak), (_, delta) ->
                (active + delta).let { next -> next to maxOf(peak, next) }
            }
            .second
    }
}
