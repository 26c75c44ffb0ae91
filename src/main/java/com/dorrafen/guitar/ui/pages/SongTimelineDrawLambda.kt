/*
 * Wraps drawSongTimeline as a function of DrawScope. All its display mode, beat, layout, paint and
 * lyric inputs are fixed at construction. Each invoke forwards those values together with the
 * scope it is given.
 */
package com.dorrafen.guitar.ui.pages

import android.graphics.Paint
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Density
import com.dorrafen.guitar.song.SmartSongChordNotation
import com.dorrafen.guitar.song.SmartSongIntroGuide
import com.dorrafen.guitar.song.SmartSongTimelineDisplayMode
import com.dorrafen.guitar.song.Song
import com.dorrafen.guitar.song.SongFeedbackStatus

/**
 * The fields cannot change, so new beat, mode, paint or lane measures need a new instance; one
 * instance always draws from the same inputs.
 */
internal class SongTimelineDrawLambda(
    private val displayMode: SmartSongTimelineDisplayMode,
    private val currentBeat: Double,
    private val density: Density,
    private val visibleBeats: Double,
    private val beatWidth: Float,
    private val song: Song?,
    private val introGuide: SmartSongIntroGuide?,
    private val labelPaint: Paint,
    private val labelTextSize: Float,
    private val labelOffsetX: Float,
    private val labelOffsetY: Float,
    private val lyricPlacements: List<*>,
    private val dashEffect: PathEffect,
    private val feedbackStatus: SongFeedbackStatus?,
    private val laneTop: Float,
    private val laneHeight: Float,
    private val cornerRadius: Float,
    private val strokeWidth: Float,
    private val chordPaint: Paint,
    private val chordTextSize: Float,
    private val chordNotation: SmartSongChordNotation,
    private val lyricTextSize: Float,
    private val lyricPaint: Paint,
    private val lyricBaseline: Float,
) : Function1<DrawScope, Unit> {
    /**
     * Arguments are passed by position, so their order must match the parameters of
     * drawSongTimeline, with the draw scope last. A new timeline input needs both a field here and
     * a slot in this call.
     */
    override fun invoke(drawScope: DrawScope) = drawSongTimeline(displayMode, currentBeat, density, visibleBeats, beatWidth, song, introGuide, labelPaint, labelTextSize, labelOffsetX, labelOffsetY, lyricPlacements, dashEffect, feedbackStatus, laneTop, laneHeight, cornerRadius, strokeWidth, chordPaint, chordTextSize, chordNotation, lyricTextSize, lyricPaint, lyricBaseline, drawScope)
}
