/*
 * Collects interaction events from the lyric list and tracks drag state. A drag start calls
 * beginSeek and sets isUserDragging. A stop or cancel clears isUserDragging and sets
 * isAwaitingSettle, which keeps lyricScrollAutoScroll idle until that flag is cleared.
 */
package com.dorrafen.guitar.ui.pages

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class LyricScrollViewDragCollector(
    private val isUserDragging: MutableState<Boolean>,
    private val beginSeek: State<() -> Unit>,
    private val isAwaitingSettle: MutableState<Boolean>,
) : FlowCollector<Interaction> {
    override suspend fun emit(interaction: Interaction) {
        when (interaction) {
            is DragInteraction.Start -> {
                // beginSeek fires only on the first start, not on a repeated start during an
                // ongoing drag.
                if (!isUserDragging.value) {
                    beginSeek.value()
                }
                isUserDragging.value = true
                // A new drag replaces any pending settle from an earlier one.
                isAwaitingSettle.value = false
            }
            is DragInteraction.Stop,
            is DragInteraction.Cancel,
            -> {
                isUserDragging.value = false
                isAwaitingSettle.value = true
            }
            else -> Unit
        }
    }
}
