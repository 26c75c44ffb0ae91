package com.dorrafen.guitar.song.accompaniment

import com.dorrafen.guitar.song.ChordEvent
import com.dorrafen.guitar.song.Song

internal suspend fun SmartSongAccompanimentEngine.scheduleAutomaticGuitar(
    events: List<ChordEvent>,
    anchorNanos: Long,
    startBeat: Double,
    beatsPerSecond: Double,
    expectedTransportGeneration: Int,
    song: Song,
) {
    // Each chord fires at the anchor plus its beat offset, and beats before startBeat clamp to the
    // anchor. For example, beat 6, start 2 at 2 beats/s fires at anchor + 2 s.
    events.forEach { event ->
        val eventNanos = anchorNanos +
            ((event.beat - startBeat).coerceAtLeast(0.0) / beatsPerSecond * 1_000_000_000.0).toLong()
        delayUntil(eventNanos)
        // Stop once the transport has been restarted or stopped meanwhile.
        if (transportGeneration != expectedTransportGeneration) return
        // This is rechecked for each event, so muting guitar mid-song suppresses the remaining
        // chords.
        if (_mixState.value.guitarEnabled && !usesSourceGuitar) {
            onAutomaticGuitarChord?.invoke(event, song)
        }
    }
}
