/*
 * Value of lyric text with its x position, width and size, all floats.
 */
package com.dorrafen.guitar.ui.pages

internal data class SheetLyric(
    val text: String,
    val x: Float,
    val width: Float,
    val size: Float
)
