/*
 * Scrolls the lyric list so the line at currentIndex sits in the middle of the viewport. It does
 * nothing while the user drags, while a finished drag is still settling, or before the suppression
 * deadline set by a tap has passed.
 */
package com.dorrafen.guitar.ui.pages

import android.os.SystemClock
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

internal suspend fun lyricScrollAutoScroll(
    currentIndex: Int,
    listState: LazyListState,
    isUserDragging: MutableState<Boolean>,
    isAwaitingSettle: MutableState<Boolean>,
    suppressUntil: MutableLongState,
) {
    // A negative index means there is no current line. Any of the three guards skips the scroll,
    // so automatic movement does not compete with the user.
    if (
        currentIndex < 0 ||
        isUserDragging.value ||
        isAwaitingSettle.value ||
        SystemClock.uptimeMillis() < suppressUntil.longValue
    ) {
        return
    }
    // Wait one frame so the layout info is up to date.
    withFrameNanos { }
    // An off-screen target has no measured offset or size, so the list first jumps to it without
    // animation.
    if (listState.layoutInfo.visibleItemsInfo.none { it.index == currentIndex }) {
        listState.scrollToItem(currentIndex)
    }
    val layoutInfo = listState.layoutInfo
    // If the item is still not visible after the jump, the function returns without scrolling.
    val item = layoutInfo.visibleItemsInfo.firstOrNull { it.index == currentIndex } ?: return
    // Center the current line in the viewport.
    val viewportCenter = (layoutInfo.viewportStartOffset + layoutInfo.viewportEndOffset) / 2f
    val itemCenter = item.offset + item.size / 2f
    // Example: a viewport from 0 to 1000 has its center at 500. An item at offset 700 with size
    // 100 has its center at 750, so the list scrolls by 250.
    listState.animateScrollBy(itemCenter - viewportCenter)
}
