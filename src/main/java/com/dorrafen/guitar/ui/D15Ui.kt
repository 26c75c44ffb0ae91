package com.dorrafen.guitar.ui

import androidx.compose.ui.unit.dp

/** Shared screen sizes / padding. */
object D15Ui {
    val pageHorizontal = 16.dp
    val PageVertical = 10.dp
    val SectionGap = 10.dp
    val cardPadding = 12.dp
    /** Shared height for compact controls. */
    val ControlHeight = 32.dp
    /** Height of full-width command actions. */
    val CompactActionHeight = 36.dp
    /** Tappable size of icon actions. */
    val iconActionTouch = 44.dp
    /** Visual size of icon actions. */
    val IconActionVisual = 34.dp
}
