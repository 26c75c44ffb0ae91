/*
 * Accompaniment data for one chart: source tempo, tick resolution and length, mapping onto
 * timeline beats, and melody, drums and optional guitar tracks.
 */
package com.dorrafen.guitar.song.accompaniment

data class SmartSongAccompanimentDocument(
    val format: String,
    val chartId: String?,
    val sourceBpm: Double,
    val ticksPerBeat: Int,
    val totalTicks: Int,
    val performanceBeatOffset: Double,
    val performanceBeatsPerTimelineBeat: Double,
    val melody: SmartSongAccompanimentTrack,
    val drums: SmartSongAccompanimentTrack,
    val guitar: SmartSongAccompanimentTrack? = null
) {
    /**
     * False when there is no guitar track or when it has no notes.
     */
    val hasSourceGuitar: Boolean
        get() = guitar?.notes?.isNotEmpty() == true

    /**
     * The metronome is always reported available; melody and drums count only when they hold
     * notes.
     */
    val availability: SmartSongTrackAvailability
        get() = SmartSongTrackAvailability(
            melody = melody.notes.isNotEmpty(),
            drums = drums.notes.isNotEmpty(),
            metronome = true
        )
}
