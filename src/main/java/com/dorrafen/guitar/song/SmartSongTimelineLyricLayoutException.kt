/*
 * An error type for lyric layout that handlers for IllegalArgumentException also catch.
 */
package com.dorrafen.guitar.song

internal class SmartSongTimelineLyricLayoutException(
    message: String
) : IllegalArgumentException(message)
