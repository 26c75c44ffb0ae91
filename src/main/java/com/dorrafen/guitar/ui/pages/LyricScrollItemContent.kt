/*
 * Draws one lyric row as centered, full-width text: bold white when it is the current line, faded
 * gray otherwise. A tap on the row seeks playback to that row. The tap also clears both drag flags
 * and sets the deadline that lyricScrollAutoScroll checks, so the list is not pulled back while
 * playback moves.
 */
package com.dorrafen.guitar.ui.pages

import android.os.SystemClock
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import com.dorrafen.guitar.song.SmartSongLyricTextLayout

class LyricScrollItemContent(
    private val items: List<SmartSongLyricTextLayout.Row>,
    private val preparedText: List<String>,
    private val fontSize: TextUnit,
    private val currentIndex: Int,
    private val isUserDragging: MutableState<Boolean>,
    private val isAwaitingSettle: MutableState<Boolean>,
    private val suppressUntil: MutableLongState,
    private val seek: State<(Double) -> Unit>,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        val row = items[index]
        // items is indexed by list position, but preparedText and currentIndex use row.id, so a
        // list index and a row id can differ.
        val text = preparedText[row.id]
        // Line height is 1.35 times the font size; for example, 20.sp gives 27.sp.
        val lineHeight = fontSize * 1.35f
        val isActive = row.id == currentIndex
        Text(
            text = text,
            color = if (isActive) Color.White else Color.Gray.copy(alpha = 0.5f),
            fontSize = fontSize,
            fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            lineHeight = lineHeight,
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // A tap ends any drag or pending settle, so auto-scroll is held back only by
                    // the deadline below.
                    isUserDragging.value = false
                    isAwaitingSettle.value = false
                    // Keep auto-scroll from fighting the tap-to-seek for a moment.
                    suppressUntil.longValue = SystemClock.uptimeMillis() + 800
                    // Reads the callback from seek at tap time, so the latest callback receives
                    // the row's starting beat.
                    seek.value(row.startBeat)
                },
        )
    }
}
