package com.dorrafen.guitar.song.accompaniment

/** Reasons why individual mix tracks are unavailable, keyed by track. */
data class SmartSongSourceState(
    val unavailableReasons: Map<SmartSongMixTrack, String> = emptyMap(),
) {
    /**
     * Null means no reason is recorded, and the track counts as available.
     */
    fun unavailableReason(track: SmartSongMixTrack): String? = unavailableReasons[track]
}
