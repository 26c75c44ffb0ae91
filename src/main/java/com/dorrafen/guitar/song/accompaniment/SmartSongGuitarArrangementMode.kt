/*
 * Lists the two guitar arrangement modes, each with a display title.
 */
package com.dorrafen.guitar.song.accompaniment

enum class SmartSongGuitarArrangementMode(val title: String) {
    CUSTOM_RHYTHM("自选节奏型"),
    SOURCE_NOTATION("精准原谱")
}
