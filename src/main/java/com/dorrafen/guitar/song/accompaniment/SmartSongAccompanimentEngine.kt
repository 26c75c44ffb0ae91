package com.dorrafen.guitar.song.accompaniment

/**
 * Drums and metronome use percussion bank 128. Other programs are clamped to 0–127, so 130 becomes
 * 127.
 */
fun smartSongPresetRequirement(
    track: SmartSongMixTrack,
    melodyProgram: Int,
    guitarProgram: Int,
): SmartSongPresetRequirement {
    return when (track) {
        SmartSongMixTrack.DRUMS -> SmartSongPresetRequirement(bank = 128, program = 0)
        SmartSongMixTrack.MELODY -> SmartSongPresetRequirement(bank = 0, program = melodyProgram.coerceIn(0, 127))
        SmartSongMixTrack.GUITAR -> SmartSongPresetRequirement(bank = 0, program = guitarProgram.coerceIn(0, 127))
        SmartSongMixTrack.METRONOME -> SmartSongPresetRequirement(bank = 128, program = 0)
    }
}

/**
 * Guitar is muted whenever source guitar is used, and volume is clamped to 0..1.
 */
fun SmartSongMixState.effectiveGuitarMix(usesSourceGuitar: Boolean = false): SmartSongGuitarMix =
    SmartSongGuitarMix(
        enabled = guitarEnabled && !usesSourceGuitar,
        volume = guitarVolume.coerceIn(0f, 1f),
    )
