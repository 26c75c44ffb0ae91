package com.dorrafen.guitar.song.accompaniment

/**
 * Two guitar sources are possible at runtime: the literal source notation and
 * the generated custom rhythm.
 */
data class SmartSongPlaybackRouting(
    val hasPerformance: Boolean,
    val hasSourceGuitar: Boolean,
    val arrangement: SmartSongGuitarArrangementMode,
    val accompanimentEnabled: Boolean,
) {
    val usesSourceGuitar: Boolean
        get() = hasPerformance && hasSourceGuitar &&
            arrangement == SmartSongGuitarArrangementMode.SOURCE_NOTATION

    /** Whether this document may own the cursor, even with no accompaniment. */
    val ownsTransport: Boolean
        get() = hasPerformance && (usesSourceGuitar || accompanimentEnabled)
}
