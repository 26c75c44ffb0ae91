/*
 * Plays a song full screen: a header row, a timeline lane drawn on a Canvas, then either the chord
 * sheet or a scrolling lyric list, with a settings card on demand. Beat, play state, notation and
 * feedback flow down from the song practice state. Taps and drags on the lane and the list flow
 * back up through pauseTimeline and seekTo. The lane maps beats to pixels with beatWidth, and both
 * drawing and tap hit-testing use timelinePageStart, so a tap lands on the beat drawn under it.
 * Lyric placements are solved once per song and size, in pixels from beat 0, and drawing shifts
 * them by the page start. While shown, the player marks itself active on the view model and hides
 * the system bars of its dialog window.
 */
package com.dorrafen.guitar.ui.pages

import android.graphics.Paint
import android.graphics.Typeface
import android.view.WindowManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.dorrafen.guitar.midi.D15KeyPalette
import com.dorrafen.guitar.song.SmartSongChordNotation
import com.dorrafen.guitar.song.SmartSongIntroGuide
import com.dorrafen.guitar.song.SmartSongLyricTextLayout
import com.dorrafen.guitar.song.SmartSongTimelineDisplayMode
import com.dorrafen.guitar.song.SmartSongTimelineLyricCandidate
import com.dorrafen.guitar.song.SmartSongTimelineLyricLayoutSolver
import com.dorrafen.guitar.song.Song
import com.dorrafen.guitar.song.SongFeedbackStatus
import com.dorrafen.guitar.song.accompaniment.SmartSongMixTrack
import com.dorrafen.guitar.song.centeredTimelineChordBlock
import com.dorrafen.guitar.song.displayBars
import com.dorrafen.guitar.song.smartSongChordColorSlot
import com.dorrafen.guitar.song.smartSongIntroGuide
import com.dorrafen.guitar.song.smartSongTimelineDisplaySections
import com.dorrafen.guitar.ui.AppViewModel
import com.dorrafen.guitar.ui.D15CompactSwitch
import com.dorrafen.guitar.ui.D15SegmentedControl
import com.dorrafen.guitar.ui.D15SettingHeader
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt

@Composable
fun SongPlayerFullScreen(viewModel: AppViewModel, song: Song, onClose: () -> Unit) {
    val practice = viewModel.songPractice
    val isPlaying by practice.isPlaying.collectAsState()
    val currentBeat by practice.currentBeat.collectAsState()
    val notation by practice.chordNotation.collectAsState()
    val feedbackStatus by practice.feedbackStatus.collectAsState()
    // displayMode survives rotation through rememberSaveable. showSettings uses plain remember, so
    // the settings card closes on recreation.
    var displayMode by rememberSaveable { mutableStateOf(SmartSongTimelineDisplayMode.CONTINUOUS) }
    var showSettings by remember { mutableStateOf(false) }
    // The player gates guidance, the guitar speaker and downloads while it is shown.
    DisposableEffect(viewModel) {
        viewModel.setSongPlayerActive(true)
        onDispose { viewModel.setSongPlayerActive(false) }
    }
    KeepScreenOnEffect()
    val view = LocalView.current
    // The view's parent is a DialogWindowProvider only when this screen is hosted in a Dialog.
    // Otherwise window is null and the effect below changes nothing.
    val window = (view.parent as? DialogWindowProvider)?.window
    DisposableEffect(window) {
        // DisposableEffect needs a result on every path, so the null case still returns an empty
        // onDispose.
        if (window == null) return@DisposableEffect onDispose { }
        val controller = WindowCompat.getInsetsController(window, view)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The bars are hidden, and a swipe from the edge shows them only for a while before they
        // hide again.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
        WindowFlagsDisposable(window, controller)
    }
    // Picks the last chord whose beat is at or before the current beat. The 0.0001 tolerance
    // absorbs floating error: at currentBeat 7.99995, a chord at 8.0 already counts. Before the
    // first chord the result is -1, which getOrNull later turns into an empty label.
    val currentIndex = song.chords.indexOfLast { it.beat <= currentBeat + 0.0001 }
    // Any seek gesture pauses a running timeline first. When playback is already paused, this does
    // nothing.
    val onBeginSeek = { if (isPlaying) practice.pauseTimeline() }
    Box(Modifier.fillMaxSize().background(Color(0xFF101114))) {
        Column(Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose) { Icon(Icons.Filled.Close, "关闭", tint = Color.White) }
                Column(Modifier.weight(1f)) {
                    Text(song.title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    song.artist?.let { Text(it, color = Color.Gray, fontSize = 12.sp, maxLines = 1) }
                }
                // The button shows the title of the mode it will switch to, not the current one.
                IconButton(onClick = { displayMode = displayMode.next() }) {
                    Text(displayMode.next().shortcutTitle, color = Color.White, fontSize = 12.sp)
                }
                IconButton(onClick = { showSettings = true }) { Icon(Icons.Filled.Settings, "设置", tint = Color.White) }
            }
            songTimelineContent(
                isPlaying, notation, { if (isPlaying) practice.pauseTimeline() else practice.playTimeline() }, song,
                currentBeat, currentIndex, feedbackStatus, displayMode, 1f, onBeginSeek, practice::seekTo, Modifier.fillMaxWidth()
            )
            // In the chord-lyrics mode the chord sheet replaces the lyric list, and
            // songTimelineContent draws no lane.
            if (displayMode == SmartSongTimelineDisplayMode.CHORD_LYRICS) {
                SmartSongChordSheet(viewModel, song, 1f, Modifier.weight(1f))
            } else {
                LyricScrollList(song, currentBeat, onBeginSeek, practice::seekTo, Modifier.weight(1f))
            }
        }
        // The card comes after the Column in the Box, so it draws over the lane and lyrics,
        // anchored at the bottom.
        if (showSettings) {
            SongPlayerSettingsCard(viewModel, displayMode, { displayMode = it }, { showSettings = false }, Modifier.align(Alignment.BottomCenter))
        }
        SmartSongSpeakerNotice(viewModel)
    }
}

/** Play/pause with the current chord, then the timeline lane (none in the chord-lyrics mode, whose sheet follows). */
@Composable
fun songTimelineContent(
    isPlaying: Boolean,
    chordNotation: SmartSongChordNotation,
    onTogglePlayback: () -> Unit,
    song: Song?,
    currentBeat: Double,
    currentIndex: Int,
    feedbackStatus: SongFeedbackStatus?,
    displayMode: SmartSongTimelineDisplayMode,
    fontScale: Float,
    onBeginSeek: () -> Unit,
    onSeek: (Double) -> Unit,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    Column(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onTogglePlayback) {
                Icon(if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (isPlaying) "暂停" else "播放", tint = Color.White)
            }
            // An index of -1, or one past the end, gives null and an empty label.
            val chord = song?.chords?.getOrNull(currentIndex)
            Text(chord?.let { chordNotation.label(it.chordName) } ?: "", color = Color.White, fontSize = 20.sp * fontScale, fontWeight = FontWeight.Bold)
        }
        // Without a song, or in the chord-lyrics mode, only the play row is shown.
        if (song == null || displayMode == SmartSongTimelineDisplayMode.CHORD_LYRICS) return@Column
        // 36 dp per beat, times fontScale. At density 2.0 and scale 1 that is 72 px per beat.
        val beatWidth = with(density) { 36.dp.toPx() } * fontScale
        // These Paints are reused across frames. Their textSize and colour are set just before
        // each use, because one Paint serves several sizes.
        val labelPaint = remember { Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.Gray.toArgb() } }
        val chordPaint = remember { Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.DEFAULT_BOLD } }
        val lyricPaint = remember { Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.White.toArgb() } }
        val lyricTextSize = with(density) { 15.sp.toPx() } * fontScale
        // Dashes are 2 dp on and 3 dp off, rebuilt only when density changes.
        val dashEffect = remember(density) { PathEffect.dashPathEffect(floatArrayOf(2f * density.density, 3f * density.density)) }
        val introGuide = remember(song) { smartSongIntroGuide(song) }
        // Placements are not keyed on currentBeat: they are absolute positions, so scrolling needs
        // no new layout. Solving changes lyricPaint's textSize, and drawing sets it again before
        // each lyric.
        val placements = remember(song, beatWidth, lyricTextSize) { timelineLyricPlacements(song, beatWidth, lyricPaint, lyricTextSize, 4f * density.density) }
        // The pointerInput coroutines live across recompositions. Reading these updated states
        // gives them the latest beat and callbacks without restarting on every beat.
        val beat by rememberUpdatedState(currentBeat)
        val beginSeek by rememberUpdatedState(onBeginSeek)
        val seek by rememberUpdatedState(onSeek)
        BoxWithConstraints(Modifier.fillMaxWidth().height(132.dp)) {
            // Beats that fit across the lane: 360 dp at 36 dp per beat gives 10.
            val visibleBeats = with(density) { maxWidth.toPx() } / beatWidth.toDouble()
            // Beat under x: the page start matches drawSongTimeline's.
            fun beatAt(x: Float) = timelinePageStart(displayMode, beat, visibleBeats) + x / beatWidth
            Canvas(
                Modifier.fillMaxSize()
                    .semantics { contentDescription = "时间轴" }
                    .pointerInput(song, displayMode, beatWidth, visibleBeats) { detectTapGestures { seek(beatAt(it.x)) } }
                    .pointerInput(song, beatWidth) {
                        // A drag first runs beginSeek, then each move seeks relative to the latest
                        // composed beat. A positive (rightward) amount moves the beat back, so the
                        // song follows the finger.
                        detectHorizontalDragGestures(onDragStart = { beginSeek() }) { _, amount -> seek(beat - amount / beatWidth) }
                    },
                onDraw = SongTimelineDrawLambda(
                    displayMode, currentBeat, density, visibleBeats, beatWidth, song, introGuide,
                    labelPaint, 10f * density.density, 3f * density.density, 12f * density.density,
                    placements, dashEffect, feedbackStatus, 18f * density.density, 56f * density.density,
                    6f * density.density, 2f * density.density, chordPaint, with(density) { 17.sp.toPx() } * fontScale,
                    chordNotation, lyricTextSize, lyricPaint, 104f * density.density
                )
            )
        }
    }
}

// CONTINUOUS keeps the playhead at a quarter of the width and scrolls the song under it; LOW_MOTION
// holds a page of visibleBeats still and moves the playhead across it.
private fun timelinePageStart(displayMode: SmartSongTimelineDisplayMode, currentBeat: Double, visibleBeats: Double) =
    if (displayMode == SmartSongTimelineDisplayMode.LOW_MOTION) floor(currentBeat / visibleBeats) * visibleBeats
    else currentBeat - visibleBeats / 4

/** Lyric placements along the whole song, x in pixels from beat 0; a section the solver rejects shows no lyrics. */
internal fun timelineLyricPlacements(song: Song, beatWidth: Float, paint: Paint, textSize: Float, gap: Float): List<TimelineLyricPlacement> =
    smartSongTimelineDisplaySections(song).flatMap { section ->
        val lyrics = section.lyrics.filter { it.text.isNotBlank() }
        // Sets the shared paint to the trial size and returns the text width plus one gap, so
        // every lyric reserves a gap beside it.
        fun measure(text: String, scale: Double): Double {
            paint.textSize = (textSize * scale).toFloat()
            return paint.measureText(text) + gap.toDouble()
        }
        // A section whose lyrics are all blank yields nothing, and the solver is never called for
        // it.
        if (lyrics.isEmpty()) return@flatMap emptyList()
        // Each candidate's preferred x is its beat times beatWidth, and the section's bounds are
        // inset by gap at both ends: with 72 px per beat and an 8 px gap, beats 4 to 12 allow 296
        // to 856 px. The solver's lambda remeasures every lyric at a trial scale. zip pairs
        // placements with lyrics by position and stops at the shorter list.
        runCatching {
            SmartSongTimelineLyricLayoutSolver.solve(
                lyrics.map { SmartSongTimelineLyricCandidate(it.id, it.beat * beatWidth, measure(it.text, 1.0)) },
                section.startBeat * beatWidth + gap, section.endBeat * beatWidth - gap, gap.toDouble(), gap / 4.0
            ) { scale -> lyrics.map { measure(it.text, scale) } }
        }.getOrNull()?.let { placed ->
            lyrics.zip(placed.placements) { lyric, place -> TimelineLyricPlacement(lyric.text, place.x.toFloat(), place.width.toFloat(), placed.fontScale.toFloat()) }
        }.orEmpty()
    }

/**
 * Draws one frame of the lane in layers: intro pulses, bar lines with 1-based numbers, chord
 * blocks, lyrics, then the playhead, each later layer over the earlier ones. lyricPlacements is
 * typed List<*>, and only its TimelineLyricPlacement entries are drawn.
 */
internal fun drawSongTimeline(
    displayMode: SmartSongTimelineDisplayMode,
    currentBeat: Double,
    density: Density,
    visibleBeats: Double,
    beatWidth: Float,
    song: Song?,
    introGuide: SmartSongIntroGuide?,
    labelPaint: Paint,
    labelTextSize: Float,
    labelOffsetX: Float,
    labelOffsetY: Float,
    lyricPlacements: List<*>,
    dashEffect: PathEffect,
    feedbackStatus: SongFeedbackStatus?,
    laneTop: Float,
    laneHeight: Float,
    cornerRadius: Float,
    strokeWidth: Float,
    chordPaint: Paint,
    chordTextSize: Float,
    chordNotation: SmartSongChordNotation,
    lyricTextSize: Float,
    lyricPaint: Paint,
    lyricBaseline: Float,
    drawScope: DrawScope,
) = with(drawScope) {
    if (song == null) return@with
    val pageStart = timelinePageStart(displayMode, currentBeat, visibleBeats)
    val pageEnd = pageStart + visibleBeats
    // Maps a beat to canvas x from the page start: with the page starting at 17.5 and 72 px per
    // beat, beat 20 lands at 180 px. Earlier beats go negative and fall off the left edge.
    fun x(beat: Double) = ((beat - pageStart) * beatWidth).toFloat()
    val canvas = drawContext.canvas.nativeCanvas
    // Only pulses inside the page range, ends included, get a dashed line across the lane.
    introGuide?.pulses?.filter { it in pageStart..pageEnd }?.forEach {
        drawLine(Color.White.copy(alpha = 0.12f), Offset(x(it), laneTop), Offset(x(it), laneTop + laneHeight), pathEffect = dashEffect)
    }
    labelPaint.textSize = labelTextSize
    // A bar is drawn only if its start lies inside the page, so a bar that began just before
    // pageStart gets no line or number. Bar lines run down to the bottom of the canvas.
    song.displayBars.forEachIndexed { index, bar ->
        if (bar.startBeat !in pageStart..pageEnd) return@forEachIndexed
        drawLine(Color.White.copy(alpha = 0.16f), Offset(x(bar.startBeat), laneTop), Offset(x(bar.startBeat), size.height), strokeWidth = 1f * density.density)
        canvas.drawText((index + 1).toString(), x(bar.startBeat) + labelOffsetX, labelOffsetY, labelPaint)
    }
    chordPaint.textSize = chordTextSize
    // A chord is drawn when any part of it overlaps the page. With the page at 17.5, a 2-beat
    // chord at 16 ends at 18 and is drawn.
    song.chords.forEach { chord ->
        if (chord.beat + chord.resolvedDuration < pageStart || chord.beat > pageEnd) return@forEach
        val block = centeredTimelineChordBlock(x(chord.beat), (chord.resolvedDuration * beatWidth).toFloat(), 2f * strokeWidth)
        // The colour comes from the key palette slot of the chord's index. With no slot, or a slot
        // past the palette's end, it falls back to one fixed colour.
        val color = smartSongChordColorSlot(chord.chordIndex)?.let { D15KeyPalette.colors.getOrNull(it) }
            ?.let { Color(it.red, it.green, it.blue) } ?: Color(0xFF008CB2)
        // A fill at 28 % alpha comes first, then a full-colour outline over it.
        drawRoundRect(color.copy(alpha = 0.28f), Offset(block.leftPx, laneTop), Size(block.widthPx, laneHeight), CornerRadius(cornerRadius))
        drawRoundRect(color, Offset(block.leftPx, laneTop), Size(block.widthPx, laneHeight), CornerRadius(cornerRadius), Stroke(strokeWidth))
        chordPaint.color = color.toArgb()
        // The baseline is about at the lane's middle. At density 2 with a 36 px top, 112 px
        // height, 34 px text and 4 px stroke, it is 36 + 73 - 4 = 105 px.
        canvas.drawText(chordNotation.label(chord.chordName), block.leftPx + labelOffsetX * 2, laneTop + (laneHeight + chordTextSize) / 2f - strokeWidth, chordPaint)
    }
    lyricPlacements.filterIsInstance<TimelineLyricPlacement>().forEach { lyric ->
        val left = lyric.x - (pageStart * beatWidth).toFloat()
        if (left + lyric.width < 0f || left > size.width) return@forEach
        // Each lyric uses its own section's solved font scale, and is then centred within its
        // placed width.
        lyricPaint.textSize = lyricTextSize * lyric.fontScale
        canvas.drawText(lyric.text, left + (lyric.width - lyricPaint.measureText(lyric.text)) / 2f, lyricBaseline, lyricPaint)
    }
    // The playhead turns green or red with the last followed press.
    val head = when (feedbackStatus) {
        SongFeedbackStatus.CORRECT -> Color(0xFF4CAF50)
        SongFeedbackStatus.WRONG -> Color(0xFFE53935)
        else -> Color(0xFF00DDFF)
    }
    // The playhead starts 6 dp above the lane's top and runs to the bottom of the canvas.
    drawLine(head, Offset(x(currentBeat), laneTop - 6f * density.density), Offset(x(currentBeat), size.height), strokeWidth = strokeWidth)
}

/** Lyric lines under the timeline; the current one is centred unless the user drags or just tapped. */
@Composable
private fun LyricScrollList(song: Song, currentBeat: Double, onBeginSeek: () -> Unit, onSeek: (Double) -> Unit, modifier: Modifier) {
    // Line markers are dropped, and the rows are built once per song.
    val rows = remember(song) {
        SmartSongLyricTextLayout.rows(song.lyrics.filter { !it.isLineMarker }.map { SmartSongLyricTextLayout.Token(it.beat, it.text) })
    }
    val currentIndex = SmartSongLyricTextLayout.activeIndex(rows, currentBeat)
    val listState = rememberLazyListState()
    // These flags are shared by the interaction collector, the settle effect, the auto-scroll
    // effect and the items: a drag in progress, a finished drag awaiting settle, and a suppression
    // time that starts at 0.
    val isUserDragging = remember { mutableStateOf(false) }
    val isAwaitingSettle = remember { mutableStateOf(false) }
    val suppressUntil = remember { mutableLongStateOf(0L) }
    val beginSeek = rememberUpdatedState(onBeginSeek)
    val seek = rememberUpdatedState(onSeek)
    LaunchedEffect(listState) {
        listState.interactionSource.interactions.collect(LyricScrollViewDragCollector(isUserDragging, beginSeek, isAwaitingSettle))
    }
    // A finished drag seeks to the line nearest the centre once the list settles.
    LaunchedEffect(listState, rows) {
        // snapshotFlow emits when isScrollInProgress changes. Only a false while awaiting settle
        // seeks, and the flag is cleared first, so one drag leads to one seek.
        snapshotFlow { listState.isScrollInProgress }.collect { scrolling ->
            if (scrolling || !isAwaitingSettle.value) return@collect
            isAwaitingSettle.value = false
            val info = listState.layoutInfo
            // Picks the visible row whose centre is nearest the viewport centre. With the centre
            // at 400, a row at 350 of size 80 (centre 390) beats one at 420 of size 60 (centre
            // 450). With no visible rows, nothing is seeked.
            val center = (info.viewportStartOffset + info.viewportEndOffset) / 2
            info.visibleItemsInfo.minByOrNull { abs(it.offset + it.size / 2 - center) }?.let { seek.value(rows[it.index].startBeat) }
        }
    }
    // Runs again each time the active row changes, and the previous run is cancelled.
    LaunchedEffect(currentIndex, rows) { lyricScrollAutoScroll(currentIndex, listState, isUserDragging, isAwaitingSettle, suppressUntil) }
    val fontSize = 20.sp
    val textPaint = remember { Paint(Paint.ANTI_ALIAS_FLAG) }
    BoxWithConstraints(modifier.fillMaxWidth()) {
        val density = LocalDensity.current
        // Text width is the list width less 24 dp.
        val width = with(density) { maxWidth.toPx() - 24.dp.toPx() }.toDouble()
        // Text is balanced at 20 sp, and recomputed only when the rows or the width change. The
        // paint's size is set here, before measuring.
        val preparedText = remember(rows, width) {
            textPaint.textSize = with(density) { fontSize.toPx() }
            rows.map { SmartSongLyricTextLayout.balancedText(it.text, width) { text -> textPaint.measureText(text).toDouble() } }
        }
        val content = LyricScrollItemContent(rows, preparedText, fontSize, currentIndex, isUserDragging, isAwaitingSettle, suppressUntil, seek)
        LazyColumn(Modifier.fillMaxSize(), listState, PaddingValues(vertical = 48.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Keys come from each Row's id, so item identity follows the row rather than its
            // index. LyricScrollNullContentType supplies the content type.
            items(
                rows.size,
                LyricScrollItemKey({ (it as SmartSongLyricTextLayout.Row).id }, rows),
                LyricScrollItemContentType(LyricScrollNullContentType, rows)
            ) { index -> with(content) { Item(index) } }
        }
    }
}

/** Bottom card of the player's settings; dragged down past a quarter of its height it closes. */
@Composable
private fun SongPlayerSettingsCard(
    viewModel: AppViewModel,
    displayMode: SmartSongTimelineDisplayMode,
    onDisplayMode: (SmartSongTimelineDisplayMode) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier,
) {
    // The tab survives recreation. dragOffset is the card's vertical shift in pixels.
    var tab by rememberSaveable { mutableStateOf(SmartSongSettingsTab.PERFORMANCE) }
    val dragOffset = remember { mutableFloatStateOf(0f) }
    val scope = rememberCoroutineScope()
    // detectGuideSheetDrag receives 96 dp in pixels as its threshold.
    val dismissThreshold = with(LocalDensity.current) { 96.dp.toPx() }
    // The drag offset moves the card down by whole pixels without changing its layout.
    Surface(
        modifier.fillMaxWidth().offset { IntOffset(0, dragOffset.floatValue.roundToInt()) }
            .pointerInput(Unit) { detectGuideSheetDrag(dismissThreshold, onDismiss, scope, dragOffset) },
        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
        color = Color(0xFF1C1D22),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Box(Modifier.align(Alignment.CenterHorizontally).width(36.dp).height(4.dp).background(Color.Gray, RoundedCornerShape(2.dp)))
            // The selected segment is the tab's ordinal, so the order of the entries sets the
            // segment order.
            D15SegmentedControl(SmartSongSettingsTab.entries.map { it.title }, tab.ordinal, { tab = SmartSongSettingsTab.entries[it] })
            when (tab) {
                SmartSongSettingsTab.PERFORMANCE -> {
                    val mute = viewModel.songPractice.muteWrongFollowEnabled.collectAsState()
                    val decorations = viewModel.songPractice.followDecorationsEnabled.collectAsState()
                    val guidanceSupported = viewModel.keyGuidance.supported.collectAsState()
                    D15SettingHeader("按错键静音", { }, { MuteWrongFollowSwitchContent(viewModel, mute)() })
                    D15SettingHeader("演奏装饰灯效", { }, { FollowDecorationsSwitchContent(viewModel, decorations, guidanceSupported)() })
                }
                SmartSongSettingsTab.ACCOMPANIMENT -> {
                    val engine = viewModel.smartSongAccompaniment
                    val mix by engine.mixState.collectAsState()
                    D15SettingHeader("伴奏", { }, { D15CompactSwitch(mix.accompanimentEnabled, engine::setAccompanimentEnabled) })
                    // Each of the four track switches is disabled while accompaniment is off, but
                    // still shows that track's own state.
                    listOf(SmartSongMixTrack.GUITAR to "吉他", SmartSongMixTrack.MELODY to "旋律", SmartSongMixTrack.DRUMS to "鼓", SmartSongMixTrack.METRONOME to "节拍器").forEach { (track, title) ->
                        D15SettingHeader(title, { }, { D15CompactSwitch(mix.enabled(track), { engine.setTrackEnabled(track, it) }, enabled = mix.accompanimentEnabled) })
                    }
                    SmartSongSpeakerSettings(viewModel)
                }
                SmartSongSettingsTab.DISPLAY -> {
                    val notation by viewModel.songPractice.chordNotation.collectAsState()
                    val modes = SmartSongTimelineDisplayMode.entries
                    // A choice here goes back up through onDisplayMode to the player's saveable
                    // displayMode.
                    D15SegmentedControl(modes.map { it.title }, displayMode.ordinal, { onDisplayMode(modes[it]) })
                    // Choosing the segment already selected does nothing. Any other segment calls
                    // toggleChordNotation.
                    D15SegmentedControl(SmartSongChordNotation.entries.map { it.title }, notation.ordinal, {
                        if (SmartSongChordNotation.entries[it] != notation) viewModel.songPractice.toggleChordNotation()
                    })
                }
            }
        }
    }
}
