package com.dorrafen.guitar.ui.pages

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.dorrafen.guitar.song.SmartSongChordNotation
import com.dorrafen.guitar.song.SmartSongTimelineDisplayMode
import com.dorrafen.guitar.song.Song
import com.dorrafen.guitar.song.SongFeedbackStatus

/**
 * Binds the timeline content to fixed arguments. changed, changed1 and defaults are passed through
 * to songTimelineContent unchanged.
 */
class SongTimelineContentLambda(
    private val isPlaying: Boolean,
    private val chordNotation: SmartSongChordNotation,
    private val onTogglePlayback: () -> Unit,
    private val song: Song?,
    private val currentBeat: Double,
    private val currentIndex: Int,
    private val feedbackStatus: SongFeedbackStatus?,
    private val displayMode: SmartSongTimelineDisplayMode,
    private val fontScale: Float,
    private val onBeginSeek: () -> Unit,
    private val onSeek: (Double) -> Unit,
    private val modifier: Modifier,
    private val changed: Int,
    private val changed1: Int,
    private val defaults: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The order must match songTimelineContent's parameters, with composer and force after the
     * captured values.
     */
    override fun invoke(composer: Composer, force: Int) = songTimelineContent(isPlaying, chordNotation, onTogglePlayback, song, currentBeat, currentIndex, feedbackStatus, displayMode, fontScale, onBeginSeek, onSeek, modifier, changed, changed1, defaults, composer, force)
}
