/*
 * Rebuilds saved playback settings through lookup functions that the caller supplies, each taking
 * a key and a default. Missing values fall back to a default SmartSongMixState.
 */
package com.dorrafen.guitar.song.accompaniment

fun restoredSmartSongMix(boolean: (String, Boolean) -> Boolean, number: (String, Float) -> Float): SmartSongMixState {
    val defaults = SmartSongMixState()
    // Volumes are clamped to 0..1, so a stored 1.4 restores as 1.0 and −0.2 restores as 0.
    return SmartSongMixState(
        accompanimentEnabled = boolean("masterEnabled", defaults.accompanimentEnabled),
        guitarEnabled = boolean("guitarEnabled", defaults.guitarEnabled),
        melodyEnabled = boolean("melodyEnabled", defaults.melodyEnabled),
        drumsEnabled = boolean("drumsEnabled", defaults.drumsEnabled),
        metronomeEnabled = boolean("metronomeEnabled", defaults.metronomeEnabled),
        guitarVolume = number("guitarVolume", defaults.guitarVolume).coerceIn(0f, 1f),
        melodyVolume = number("melodyVolume", defaults.melodyVolume).coerceIn(0f, 1f),
        drumsVolume = number("drumsVolume", defaults.drumsVolume).coerceIn(0f, 1f),
        metronomeVolume = number("metronomeVolume", defaults.metronomeVolume).coerceIn(0f, 1f),
    )
}

fun restoredGuitarArrangement(saved: String?, hasSourceGuitar: Boolean): SmartSongGuitarArrangementMode {
    // A null or unknown saved name matches no entry and falls back to SOURCE_NOTATION.
    val parsed = SmartSongGuitarArrangementMode.entries.find { it.name == saved }
    val desired = parsed ?: SmartSongGuitarArrangementMode.SOURCE_NOTATION
    // Without source guitar, CUSTOM_RHYTHM is returned even when SOURCE_NOTATION was saved.
    return if (hasSourceGuitar) desired else SmartSongGuitarArrangementMode.CUSTOM_RHYTHM
}
