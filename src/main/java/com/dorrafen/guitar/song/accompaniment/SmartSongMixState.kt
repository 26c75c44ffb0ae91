/*
 * Holds an immutable mix setup: a separate accompaniment switch plus an on/off flag and volume for
 * each of four tracks. enabled() and volume() map a track to its own field, and neither of them
 * reads accompanimentEnabled.
 */
package com.dorrafen.guitar.song.accompaniment

data class SmartSongMixState(
    val accompanimentEnabled: Boolean = true,
    val guitarEnabled: Boolean = true,
    val melodyEnabled: Boolean = true,
    val drumsEnabled: Boolean = true,
    val metronomeEnabled: Boolean = true,
    val guitarVolume: Float = 1f,
    val melodyVolume: Float = 0.65f,
    val drumsVolume: Float = 0.45f,
    val metronomeVolume: Float = 0.4f
) {
    /**
     * The when covers every enum value with no else branch, so adding a track to the enum will not
     * compile until it is mapped here.
     */
    fun enabled(track: SmartSongMixTrack): Boolean = when (track) {
        SmartSongMixTrack.GUITAR -> guitarEnabled
        SmartSongMixTrack.MELODY -> melodyEnabled
        SmartSongMixTrack.DRUMS -> drumsEnabled
        SmartSongMixTrack.METRONOME -> metronomeEnabled
    }

    /**
     * Values are returned exactly as stored, with no clamping. With defaults, DRUMS gives 0.45.
     */
    fun volume(track: SmartSongMixTrack): Float = when (track) {
        SmartSongMixTrack.GUITAR -> guitarVolume
        SmartSongMixTrack.MELODY -> melodyVolume
        SmartSongMixTrack.DRUMS -> drumsVolume
        SmartSongMixTrack.METRONOME -> metronomeVolume
    }
}
