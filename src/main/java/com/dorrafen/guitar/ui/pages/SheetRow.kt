/*
 * Value grouping one layout page with its bars, each paired with an Int, plus chords, positioned
 * lyrics and an optional intro guide.
 */
package com.dorrafen.guitar.ui.pages

import com.dorrafen.guitar.song.ChordEvent
import com.dorrafen.guitar.song.SmartSongIntroGuide
import com.dorrafen.guitar.song.SmartSongPageLayout
import com.dorrafen.guitar.song.SongBar

internal data class SheetRow(
    val page: SmartSongPageLayout.Page,
    val bars: List<Pair<Int, SongBar>>,
    val chords: List<ChordEvent>,
    val lyrics: List<SheetLyric>,
    val intro: SmartSongIntroGuide?
)
