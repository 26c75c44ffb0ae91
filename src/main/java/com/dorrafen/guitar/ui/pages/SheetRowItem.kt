package com.dorrafen.guitar.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.dorrafen.guitar.song.SmartSongChordNotation
import com.dorrafen.guitar.ui.AppViewModel

@Composable
private fun LazyItemScope.SheetRowItem(
    rows: List<SheetRow>,
    index: Int,
    rowHeight: Dp,
    textScale: Float,
    unit: Float,
    triggerSpan: Double?,
    viewModel: AppViewModel,
    following: MutableState<Boolean>,
    notationState: State<SmartSongChordNotation>,
) {
    // index must be within rows, or this lookup throws.
    val row = rows[index]
    val notation = notationState.value
    val songPractice = viewModel.songPractice
    // Remembered so the same function reference is passed on each recomposition until songPractice
    // changes.
    val toggleChordNotation = remember(songPractice) { songPractice::toggleChordNotation }
    // Rebuilt only when viewModel or following changes, so the canvas keeps one handler otherwise.
    val onFollowChanged = remember(viewModel, following) {
        ChordSheetFollowHandler(viewModel = viewModel, following = following)
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(rowHeight)
            .background(Color.White.copy(alpha = 0.025f)),
    ) {
        SheetRowCanvas(
            row = row,
            chordNotation = notation,
            textScale = textScale,
            unit = unit,
            triggerSpan = triggerSpan,
            onToggleChordNotation = toggleChordNotation,
            onFollowChanged = onFollowChanged,
        )
        // Box draws later children on top, so the playhead overlays the canvas.
        SheetPlayhead(
            viewModel = viewModel,
            rowPage = row.page,
            unit = unit,
        )
    }
}
