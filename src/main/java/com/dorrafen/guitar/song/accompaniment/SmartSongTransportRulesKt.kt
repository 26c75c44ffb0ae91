@file:JvmName("SmartSongTransportRulesKt")

package com.dorrafen.guitar.song.accompaniment

fun smartSongNotationPitch(
    track: SmartSongNotationTrack,
    note: Int,
    relativeCapo: Int,
    guitarCorrection: Int = 0,
): Int? {
    // Drums ignore the capo. Other tracks shift by at most 12 semitones either way, and only
    // GUITAR gets the correction.
    val tunedNote = note + when (track) {
        SmartSongNotationTrack.DRUMS -> 0
        else -> relativeCapo.coerceIn(-12, 12)
    }
    return SmartSongGuitarPitchCorrection.pitch(
        tunedNote,
        if (track == SmartSongNotationTrack.GUITAR) guitarCorrection else 0,
    )
}
