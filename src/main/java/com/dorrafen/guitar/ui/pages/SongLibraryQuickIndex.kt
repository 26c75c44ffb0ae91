/*
 * Draws a slim scrollbar-like track beside a song list, which moves the list when dragged or when
 * an accessibility service sets its progress. It also renders the empty-list message for a song
 * library. In the index, the thumb position comes from the list's first visible item, or from the
 * last seek target while a drag is active. Touch gestures, semantics actions and drawing all go
 * through one seek lambda and the shared dragging and target state, so the bubble, thumb and
 * spoken description stay in step.
 */
package com.dorrafen.guitar.ui.pages

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.dorrafen.guitar.song.SongLibraryNavigation
import com.dorrafen.guitar.song.SongLibraryScope
import com.dorrafen.guitar.song.SongListItem

@Composable
internal fun SongLibraryQuickIndex(
    songs: List<SongListItem>,
    state: LazyListState,
    modifier: Modifier = Modifier,
) {
    val count = songs.size
    // With fewer than two songs nothing is drawn; the thumb position divides by count - 1 and the
    // semantics step count is count - 2, so both need at least two items.
    if (count < 2) return
    // The first visible index is clamped into the song range, because the list state can report an
    // index past a shrunken list.
    val firstVisible by remember(state, count) {
        derivedStateOf { state.firstVisibleItemIndex.coerceIn(0, count - 1) }
    }
    var dragging by remember { mutableStateOf(false) }
    // Keyed on songs, so a new list drops any stale drag target.
    var targetIndex by remember(songs) { mutableStateOf<Int?>(null) }
    // During a drag, before the first seek sets a target, this falls back to the visible index so
    // the thumb does not jump.
    val shownIndex = if (dragging) targetIndex ?: firstVisible else firstVisible
    // Stores the raw target for display but scrolls to a clamped index, so the scroll request
    // stays inside the list.
    val seek = remember(state, count) {
        { index: Int ->
            targetIndex = index
            state.requestScrollToItem(index.coerceIn(0, count - 1))
        }
    }
    // The pointer handler restarts only when count changes, and the semantics block captures once,
    // so both read the latest seek through this wrapper.
    val latestSeek by rememberUpdatedState(seek)
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Canvas(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .width(30.dp)
                .fillMaxHeight()
                .padding(vertical = 14.dp)
                .semantics {
                    contentDescription = "快速定位歌曲"
                    stateDescription = "第 ${shownIndex + 1} 首，共 $count 首，${songs[shownIndex].title}"
                    // The steps value counts only the stops between the ends, so count - 2 gives
                    // exactly count selectable values; with 5 songs that is 3 steps over the range
                    // 0..4.
                    progressBarRangeInfo = ProgressBarRangeInfo(
                        current = shownIndex.toFloat(),
                        range = 0f..(count - 1).toFloat(),
                        steps = count - 2,
                    )
                    // Reporting true tells the accessibility service that the requested position
                    // was accepted.
                    setProgress { requested ->
                        latestSeek(requested.toInt())
                        true
                    }
                }
                .pointerInput(count) {
                    // Kept outside the per-gesture loop so that repeated moves landing on the same
                    // index do not send repeated scroll requests; the finally block clears it for
                    // the next gesture.
                    var lastRequested: Int? = null
                    // Maps a touch y position on the track to a song index and seeks to it once per change.
                    fun moveTo(y: Float) {
                        // The 22 dp inset on each side matches half the 44 dp thumb, so a touch
                        // maps to the thumb's centre. For example, with a 200 px height at 1x
                        // density, the track is 156 px, and a touch at y = 100 gives (100 - 22) /
                        // 156 = 0.5.
                        val trackHeight = (size.height - 44.dp.toPx()).coerceAtLeast(1f)
                        val fraction = (y - 22.dp.toPx()) / trackHeight
                        val requested = SongLibraryNavigation.index(fraction, count)
                        if (requested != null && requested != lastRequested) {
                            lastRequested = requested
                            latestSeek(requested)
                        }
                    }
                    awaitEachGesture {
                        // Accepts a press even if a child already consumed it, then consumes it so
                        // outer gestures such as list scrolling do not also react.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        down.consume()
                        dragging = true
                        moveTo(down.position.y)
                        try {
                            do {
                                val event = awaitPointerEvent()
                                // Only the finger that started the gesture is followed; if it
                                // drops out of the event, the loop ends.
                                val change = event.changes.firstOrNull { it.id == down.id }
                                    ?: break
                                change.consume()
                                moveTo(change.position.y)
                            } while (change.pressed)
                        } finally {
                            // Runs on release and also on cancellation, so the bubble and thumb
                            // highlight never stay stuck on.
                            dragging = false
                            lastRequested = null
                        }
                    }
                },
        ) {
            val thumbHeight = minOf(44.dp.toPx(), size.height)
            val walkableHeight = (size.height - thumbHeight).coerceAtLeast(0f)
            // The thumb top moves linearly over the free height. With 5 songs, index 2 and 156 px
            // free, y = 2 / 4 × 156 = 78.
            val y = shownIndex.toFloat() / (count - 1) * walkableHeight
            drawRoundRect(
                color = Color.White.copy(alpha = 0.12f),
                topLeft = Offset(size.width - 9.dp.toPx(), thumbHeight / 2f),
                size = Size(4.dp.toPx(), walkableHeight),
                cornerRadius = CornerRadius(3.dp.toPx()),
            )
            drawRoundRect(
                color = Color.Cyan.copy(alpha = if (dragging) 1f else 0.65f),
                topLeft = Offset(size.width - 10.5f.dp.toPx(), y),
                size = Size(7.dp.toPx(), thumbHeight),
                cornerRadius = CornerRadius(4.dp.toPx()),
            )
        }
        // The bubble appears only while dragging; its 32 dp end padding places it just left of the
        // 30 dp track.
        if (dragging) {
            Surface(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 32.dp)
                    .width(190.dp),
                shape = RoundedCornerShape(8.dp),
                color = Color(0xFF1C2530),
            ) {
                Column(Modifier.padding(10.dp)) {
                    Text("${shownIndex + 1} / $count", color = Color.White)
                    Text(
                        songs[shownIndex].title,
                        color = Color.White,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

@Composable
fun SongLibraryEmptyState(
    query: String,
    scope: SongLibraryScope,
    entryCount: Int,
    clearSearch: () -> Unit,
) {
    val blank = query.isBlank()
    // A non-blank query takes priority over the scope, so search misses always get the no-match
    // text. With a blank query, entryCount separates a truly empty favourites or recent list from
    // one whose entries exist but have nothing to display.
    val title = when {
        !blank -> "没有找到匹配歌曲"
        scope == SongLibraryScope.ALL -> "还没有可用歌曲"
        scope == SongLibraryScope.FAVORITES && entryCount == 0 -> "还没有收藏歌曲"
        scope == SongLibraryScope.FAVORITES -> "暂无可显示的收藏曲谱"
        entryCount == 0 -> "还没有最近弹奏"
        else -> "暂无可显示的最近曲谱"
    }
    val message = when {
        !blank -> "试试其他歌名、歌手或拼音"
        scope == SongLibraryScope.ALL -> "导入曲谱后显示在这里"
        // This branch is reached only with a blank query outside the ALL scope and with retained
        // entries; for example, entryCount 3 in favourites tells the user that 3 records are kept.
        entryCount > 0 -> "保留 $entryCount 条${scope.title}记录。可在“管理”清空，或导入同编号曲谱恢复。"
        scope == SongLibraryScope.FAVORITES -> "点歌曲右侧星标即可收藏"
        else -> "打开的歌曲会显示在这里"
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = MaterialTheme.typography.titleSmall)
        Text(
            message,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // The clear-search button is offered only when a query caused the empty result.
        if (!blank) {
            TextButton(onClick = clearSearch) { Text("清除搜索") }
        }
    }
}
