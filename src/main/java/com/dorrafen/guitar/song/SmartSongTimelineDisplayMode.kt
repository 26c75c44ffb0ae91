/*
 * Three timeline display modes, each with a full and a short label, cycled continuous, then
 * low-motion, then chord-lyrics.
 */
package com.dorrafen.guitar.song

enum class SmartSongTimelineDisplayMode(val title: String) {
    CONTINUOUS("谱面滚动"),
    LOW_MOTION("播放线移动"),
    CHORD_LYRICS("和弦歌词谱");

    val shortcutTitle: String
        get() = when (this) {
            CONTINUOUS -> "滚动谱"
            LOW_MOTION -> "移动线"
            CHORD_LYRICS -> "歌词谱"
        }

    /**
     * Example: CHORD_LYRICS.next(true) gives LOW_MOTION, so the cycle runs between two modes.
     */
    fun next(reducesMotion: Boolean = false): SmartSongTimelineDisplayMode {
        return when (this) {
            CONTINUOUS -> LOW_MOTION
            LOW_MOTION -> CHORD_LYRICS
            // With reduced motion the cycle skips continuous scrolling.
            CHORD_LYRICS -> if (reducesMotion) LOW_MOTION else CONTINUOUS
        }
    }
}
