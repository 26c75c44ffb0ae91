/*
 * Renders a song as a vertically scrolling chord sheet in which each row is one page of bars
 * fitted to the screen width and shows bar numbers, an intro mark, coloured chord names with
 * rhythm ticks, placed lyrics and a playhead. SmartSongChordSheet collects notation, follow mode,
 * rhythm and the current beat from the view model's songPractice, and builds rows once per input
 * change with prepareSheet. Each row is drawn by SheetRowCanvas with SheetPlayhead layered on top.
 * The autoFollow flag is shared between the scroll effect, the drag listener, tap seeks and the
 * follow button, so any of them can turn following on or off.
 */
package com.dorrafen.guitar.ui.pages

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dorrafen.guitar.midi.D15KeyPalette
import com.dorrafen.guitar.midi.HardwarePlayMode
import com.dorrafen.guitar.midi.HardwareRhythmPattern
import com.dorrafen.guitar.song.SmartSongChordNotation
import com.dorrafen.guitar.song.SmartSongPageLayout
import com.dorrafen.guitar.song.SmartSongTimelineLyricCandidate
import com.dorrafen.guitar.song.SmartSongTimelineLyricLayoutSolver
import com.dorrafen.guitar.song.Song
import com.dorrafen.guitar.song.displayBars
import com.dorrafen.guitar.song.smartSongChordColorSlot
import com.dorrafen.guitar.song.smartSongIntroGuide
import com.dorrafen.guitar.ui.AppViewModel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlin.math.ceil
import kotlin.math.pow

@Composable
fun SmartSongChordSheet(viewModel: AppViewModel, song: Song, scale: Float, modifier: Modifier = Modifier) {
    val notation by viewModel.songPractice.chordNotation.collectAsState()
    val followState by viewModel.songPractice.followPlayMode.collectAsState()
    val rhythm by viewModel.songPractice.currentRhythm.collectAsState()
    // Beats between rhythm ticks, used only in MANUAL follow mode; a SIX_EIGHT pattern gives 3.0
    // and any other pattern 4.0, halved unless the song's beat unit is 8 (e.g. a four-pattern in a
    // quarter-note song gives 2.0). When null, each chord gets one tick per its own duration.
    val rhythmConfirmation = if (followState == HardwarePlayMode.MANUAL) {
        (if (rhythm == HardwareRhythmPattern.SIX_EIGHT) 3.0 else 4.0) /
            if (song.beatUnit == 8) 1.0 else 2.0
    } else null
    val density = LocalDensity.current
    BoxWithConstraints(modifier) {
        val width = with(density) { maxWidth.toPx() }
        val unit = with(density) { 1.dp.toPx() }
        // Scale is clamped to 0.75..1.35 and raised to the power 0.55, so text grows more slowly
        // than the scale itself: 1.35 gives about 1.18 and 0.75 about 0.85.
        val textScale = scale.coerceIn(0.75f, 1.35f).toDouble().pow(0.55).toFloat()
        val rowHeight = 100.dp * textScale
        // Notation is a key because chord label widths feed the bar weights, so switching notation
        // can change how bars are split into rows.
        val preparedRows = remember(song, width, scale, notation, density) {
            prepareSheet(song, width, unit, textScale, notation)
        }
        // One activation beat per page, computed from chord spans with zero weight; the last
        // argument is 2.0 for 6/8 songs and 1.0 otherwise.
        val previewActivations = remember(preparedRows, song) {
            SmartSongPageLayout.previewActivations(
                preparedRows.map { it.page },
                song.chords.map {
                    SmartSongPageLayout.Span(it.beat, it.beat + it.resolvedDuration, 0.0)
                },
                if (song.beatsPerBar == 6.0 && song.beatUnit == 8) 2.0 else 1.0
            )
        }
        // Index of the row whose preview activation has been reached by the current beat
        val activeRow by remember(previewActivations, viewModel) {
            // indexOfLast picks the last row whose activation the beat has reached; before the
            // first activation it yields -1, which is raised to row 0. distinctUntilChanged keeps
            // the scroll effect from rerunning on every beat.
            viewModel.songPractice.currentBeat
                .map { beat -> previewActivations.indexOfLast { it <= beat }.coerceAtLeast(0) }
                .distinctUntilChanged()
        }.collectAsState(0)
        val listState = rememberLazyListState()
        // Keyed on the song, so loading another song turns following back on.
        var autoFollow by remember(song) { mutableStateOf(true) }
        // A manual drag on the sheet stops following the playback position
        LaunchedEffect(listState) {
            listState.interactionSource.interactions.collect {
                if (it is DragInteraction.Start) autoFollow = false
            }
        }
        // Reruns when the active row, the follow flag or the rows change; coerceIn keeps the index
        // valid if the row list has shrunk, for example after a width change.
        LaunchedEffect(activeRow, autoFollow, preparedRows) {
            if (autoFollow && preparedRows.isNotEmpty()) {
                listState.animateScrollToItem(activeRow.coerceIn(0, preparedRows.lastIndex))
            }
        }
        LazyColumn(
            Modifier.fillMaxSize(),
            listState,
            PaddingValues(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Rows are keyed by page id so item identity stays stable when rows are rebuilt.
            items(preparedRows, key = { it.page.id }) { row ->
                Box(Modifier.fillMaxWidth().height(rowHeight)) {
                    SheetRowCanvas(
                        row,
                        notation,
                        textScale,
                        unit,
                        rhythmConfirmation,
                        onNotation = { viewModel.songPractice.toggleChordNotation() },
                        onSeek = { beat ->
                            autoFollow = true
                            viewModel.songPractice.seekTo(beat)
                        }
                    )
                    // Declared after the row canvas inside the same Box, so the playhead draws
                    // over chords and lyrics.
                    SheetPlayhead(viewModel, row.page, unit)
                }
            }
        }
        // Shown only while following is off; pressing it sets autoFollow, and the effect above
        // then scrolls to the active row.
        if (!autoFollow) {
            Button(
                onClick = { autoFollow = true },
                modifier = Modifier.align(Alignment.BottomEnd).padding(8.dp)
            ) {
                Text("跟随")
            }
        }
    }
}

/**
 * Turns the song into rows in three steps. Each bar gets a weight in pixels per beat, then
 * SmartSongPageLayout packs the bars into pages, then each page's lyrics are positioned section by
 * section. Returns an empty list when the width leaves no room beyond the 24-unit margins or when
 * the song has no display bars.
 */
private fun prepareSheet(
    song: Song,
    width: Float,
    unit: Float,
    textScale: Float,
    notation: SmartSongChordNotation
): List<SheetRow> {
    if (width <= 24f * unit) return emptyList()
    val lyricPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL) }
    val chordPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); textSize = 19f * unit * textScale }
    // Lyric width at a relative font size: the measured text rounded up plus a 2-unit pad, never
    // below 14 units (both scaled). With unit 2, textScale 1 and text measuring 30.2 px this gives
    // 31 + 4 = 35, above the 28 minimum.
    fun measure(text: String, size: Double = 1.0): Double {
        lyricPaint.textSize = (17f * unit * textScale * size).toFloat()
        return maxOf(ceil(lyricPaint.measureText(text).toDouble()) + 2f * unit * textScale * size, 14f * unit * textScale * size)
    }
    val bars = song.displayBars
    if (bars.isEmpty()) return emptyList()
    val intro = smartSongIntroGuide(song)
    // Drops lyrics with non-finite beats, line markers and blank text, then sorts by beat so each
    // section's lyrics reach the solver in time order.
    val lyrics = song.lyrics
        .filter { event ->
            event.beat.isFinite() &&
                !event.isLineMarker &&
                event.text.isNotBlank()
        }
        .sortedBy { it.beat }
    // A bar is split into sections at its start, at every chord beat strictly inside it and at its
    // end. Its weight is the largest section need divided by the section length in beats (at least
    // 0.25), with a floor of 42 units. Example: a 0.5-beat section needing 60 px gives 120 px per
    // beat.
    val spans = bars.map { bar ->
        var weight = (42f * unit * textScale).toDouble()
        (listOf(bar.startBeat) + song.chords.map { it.beat }.filter { it > bar.startBeat && it < bar.endBeat } + bar.endBeat)
            .distinct().sorted().zipWithNext().forEach { (start, end) ->
                val requiredWidth = lyrics.filter { it.beat >= start && it.beat < end }.sumOf { measure(it.text) + 4f * unit } + 4f * unit
                // Only a chord starting exactly on the section start adds its label width plus 12
                // units.
                val minimumChordWidth = song.chords.firstOrNull { it.beat == start }?.let {
                    chordPaint.measureText(notation.label(it.chordName)) + 12f * unit
                } ?: 0f
                weight = maxOf(weight, maxOf(requiredWidth, minimumChordWidth.toDouble()) / (end - start).coerceAtLeast(0.25))
            }
        SmartSongPageLayout.Span(bar.startBeat, bar.endBeat, weight)
    }
    // Usable width excludes 12 units on each side, matching the 12-unit offset in beatToX.
    return SmartSongPageLayout.pages(spans, (width - 24f * unit).toDouble()).map { page ->
        val lyricsOnPage = mutableListOf<SheetLyric>()
        val visibleBars = bars.subList(page.firstBar, page.firstBar + page.barCount)
        visibleBars.forEach { bar ->
            (listOf(bar.startBeat) + song.chords.map { it.beat }.filter { it > bar.startBeat && it < bar.endBeat } + bar.endBeat)
                .distinct().sorted().zipWithNext().forEach { (start, end) ->
                    val sectionLyrics = lyrics.filter { it.beat >= start && it.beat < end }
                    // Sections without lyrics or at most 4 units wide are skipped.
                    if (sectionLyrics.isEmpty() || (end - start) * page.beatWidth <= 4.0 * unit) return@forEach
                    runCatching {
                        // Lyric x positions and section bounds are page-relative pixels, with the
                        // bounds inset 2 units. The callback re-measures every lyric in the
                        // section at a trial font scale. If solving throws, runCatching leaves
                        // that section without lyrics instead of failing the whole sheet.
                        // Placements are zipped with the lyrics in order, and the font size is the
                        // base lyric size times the solver's fontScale.
                        SmartSongTimelineLyricLayoutSolver.solve(
                            sectionLyrics.map {
                                SmartSongTimelineLyricCandidate(
                                    it.id,
                                    (it.beat - page.start) * page.beatWidth,
                                    measure(it.text)
                                )
                            },
                            (start - page.start) * page.beatWidth + 2.0 * unit,
                            (end - page.start) * page.beatWidth - 2.0 * unit,
                            maxOf(1.5 * unit, 2.0 * unit * textScale),
                            maxOf(0.5 * unit, 0.5 * unit * textScale)
                        ) { scale -> sectionLyrics.map { measure(it.text, scale) } }
                    }.getOrNull()?.let { placed ->
                        sectionLyrics.zip(placed.placements).forEach { (lyric, place) ->
                            lyricsOnPage += SheetLyric(lyric.text, place.x.toFloat(), place.width.toFloat(), (17f * unit * textScale * placed.fontScale).toFloat())
                        }
                    }
                }
        }
        // Bars carry their absolute index for 1-based numbering. Chords overlapping the page are
        // included, so a chord begun on an earlier row still shows its remaining part.
        SheetRow(
            page,
            visibleBars.mapIndexed { index, bar -> page.firstBar + index to bar },
            song.chords.filter { it.beat + it.resolvedDuration > page.start && it.beat < page.end },
            lyricsOnPage,
            if (page.start < intro.endBeat) {
                // The intro is cut at the page end, and pulses are kept only strictly inside the
                // page and off bar lines, where a solid bar line is already drawn.
                intro.copy(endBeat = minOf(page.end, intro.endBeat), pulses = intro.pulses.filter { pulse ->
                    pulse > page.start && pulse < page.end && visibleBars.none { bar -> bar.startBeat == pulse }
                })
            } else null
        )
    }
}

/**
 * Draws one row and handles taps on it: a tap inside a chord's label band toggles notation, and
 * any other tap seeks.
 */
@Composable
private fun SheetRowCanvas(
    row: SheetRow,
    notation: SmartSongChordNotation,
    textScale: Float,
    unit: Float,
    rhythmConfirmation: Double?,
    onNotation: () -> Unit,
    onSeek: (Double) -> Unit
) {
    // A single Paint is shared by every text block, so each block sets size, colour and typeface
    // before drawing.
    val paint = remember { Paint(Paint.ANTI_ALIAS_FLAG) }
    val guidePath = remember(unit) { PathEffect.dashPathEffect(floatArrayOf(2f * unit, 3f * unit)) }
    // A 12-unit left margin plus beats since the page start times the page's pixels per beat; the
    // tap handler applies the inverse.
    fun beatToX(beat: Double) = (12f * unit + (beat - row.page.start) * row.page.beatWidth).toFloat()
    Canvas(
        Modifier.fillMaxSize().clipToBounds()
            .semantics {
                // Spoken description: the intro word if present, then chord labels, then the
                // lyrics joined without spaces.
                contentDescription = listOfNotNull(
                    "前奏".takeIf { row.intro != null },
                    row.chords.joinToString(" ") { notation.label(it.chordName) },
                    row.lyrics.joinToString("") { it.text }
                ).joinToString(" ")
            }
            .pointerInput(row, notation, textScale) {
            // The tapped x maps to a beat, with taps left of the margin counted as the page start.
            // The chord is the last one starting at or before that beat, or the first chord on the
            // row. Example seek: a chord at beat 6 on a page starting at 8 seeks to 8, not 6.
            detectTapGestures { point ->
                val beat = row.page.start + (point.x - 12f * unit).coerceAtLeast(0f) / row.page.beatWidth
                val chord = row.chords.lastOrNull { it.beat <= beat + 0.0001 } ?: row.chords.firstOrNull()
                if (point.y in 12f * unit..(46f * unit * textScale) && chord != null && beat >= chord.beat &&
                    beat < chord.beat + chord.resolvedDuration
                ) onNotation() else onSeek(maxOf(chord?.beat ?: row.page.start, row.page.start))
            }
        }
    ) {
        val canvas = drawContext.canvas.nativeCanvas
        // Faint bar lines with 1-based bar numbers above them.
        row.bars.forEach { (index, bar) ->
            drawLine(Color.White.copy(alpha = 0.16f), Offset(beatToX(bar.startBeat), 18f * unit), Offset(beatToX(bar.startBeat), size.height - 15f * unit))
            paint.textSize = 9f * unit; paint.color = Color.Gray.toArgb()
            paint.typeface = Typeface.DEFAULT
            canvas.drawText((index + 1).toString(), beatToX(bar.startBeat) + 3f * unit, 10f * unit, paint)
        }
        row.intro?.let { intro ->
            if (beatToX(intro.endBeat) - beatToX(row.page.start) >= 36f * unit * textScale) {
                paint.textSize = 14f * unit * textScale; paint.color = Color.Gray.toArgb()
                paint.typeface = Typeface.DEFAULT
                canvas.drawText("前奏", beatToX(row.page.start) + 4f * unit, 21f * unit - paint.fontMetrics.ascent, paint)
            }
            intro.pulses.forEach {
                drawLine(Color.White.copy(alpha = 0.12f), Offset(beatToX(it), 50f * unit * textScale), Offset(beatToX(it), size.height - 15f * unit), pathEffect = guidePath)
            }
        }
        // Colour comes from the chord's palette slot, with a fixed blue when there is no slot or
        // it is out of range.
        row.chords.forEach { chord ->
            val color = smartSongChordColorSlot(chord.chordIndex)
                ?.let { D15KeyPalette.colors.getOrNull(it) }
                ?.let { Color(it.red, it.green, it.blue) } ?: Color(0xFF008CB2)
            // The chord is clipped to the page so part of a chord crossing rows is drawn on each
            // row.
            val startBeat = maxOf(chord.beat, row.page.start); val endBeat = minOf(chord.beat + chord.resolvedDuration, row.page.end)
            paint.textSize = 19f * unit * textScale; paint.color = color.toArgb()
            paint.typeface = Typeface.DEFAULT_BOLD
            val availableWidth = ((endBeat - startBeat) * row.page.beatWidth - 6f * unit)
                .toFloat()
                .coerceAtLeast(1f)
            canvas.save()
            // The clip keeps a long label inside its own chord span; availableWidth is at least 1
            // px.
            canvas.clipRect(beatToX(startBeat), 16f * unit, beatToX(startBeat) + availableWidth, 48f * unit * textScale)
            canvas.drawText(notation.label(chord.chordName), beatToX(startBeat) + 3f * unit, 19f * unit - paint.fontMetrics.ascent, paint)
            canvas.restore()
            // The first tick sits on the chord's own grid at or after the visible start. Example:
            // a chord at 6 with interval 3 on a page starting at 8 gives 6 + ceil(2/3)·3 = 9.
            val interval = (rhythmConfirmation ?: chord.resolvedDuration).coerceAtLeast(0.25); var beat = chord.beat + ceil((startBeat - chord.beat) / interval) * interval
            // The 0.0001 tolerance stops a rounding remainder from drawing a sliver tick at the
            // chord end. Each tick is at most 22 units wide and the last one is cut at endBeat.
            while (beat < endBeat - 0.0001) {
                val nextBeat = minOf(beat + interval, endBeat)
                drawRect(color, Offset(beatToX(beat) + 2f * unit, size.height - 13f * unit), Size(minOf(22f * unit, beatToX(nextBeat) - beatToX(beat) - 4f * unit).coerceAtLeast(1f), 4f * unit))
                beat += interval
            }
        }
        row.lyrics.forEach { lyric ->
            paint.textSize = lyric.size; paint.color = Color.White.toArgb()
            paint.typeface = Typeface.DEFAULT
            // Each lyric is centred in the width the solver gave it.
            canvas.drawText(lyric.text, 12f * unit + lyric.x + (lyric.width - paint.measureText(lyric.text)) / 2f, 55f * unit * textScale - paint.fontMetrics.ascent, paint)
        }
    }
}

/**
 * The beat is read inside the draw block, so a beat change only redraws this overlay.
 */
@Composable
private fun SheetPlayhead(viewModel: AppViewModel, page: SmartSongPageLayout.Page, unit: Float) {
    val currentBeat = viewModel.songPractice.currentBeat.collectAsState()
    Canvas(Modifier.fillMaxSize()) {
        val beat = currentBeat.value
        // The range is half-open, so a beat exactly on the page end belongs to the next row.
        if (beat in page.start..<page.end) {
            val x = (12f * unit + (beat - page.start) * page.beatWidth).toFloat()
            drawLine(Color(0xFF00DDFF), Offset(x, 14f * unit), Offset(x, size.height - 8f * unit), strokeWidth = 2f * unit)
        }
    }
}
