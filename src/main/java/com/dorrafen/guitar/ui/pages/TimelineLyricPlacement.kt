/*
 * Holds one lyric's text with its horizontal position, width and font scale.
 */
package com.dorrafen.guitar.ui.pages

internal data class TimelineLyricPlacement(val text: String, val x: Float, val width: Float, val fontScale: Float)
