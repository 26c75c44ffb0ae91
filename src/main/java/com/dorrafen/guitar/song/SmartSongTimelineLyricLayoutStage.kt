/*
 * Stage labels the solver reports, from unchanged layout to heavy scaling.
 */
package com.dorrafen.guitar.song

internal enum class SmartSongTimelineLyricLayoutStage {
    NORMAL,
    COMPACT_GAP,
    SCALED,
    EMERGENCY_SCALED
}
