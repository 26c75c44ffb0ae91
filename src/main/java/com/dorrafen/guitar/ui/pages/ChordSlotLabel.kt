/*
 * Draws a centred two-line label for a chord slot: the key number above the chord's name.
 */
package com.dorrafen.guitar.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import com.dorrafen.guitar.midi.D15CustomChordSlot

internal class ChordSlotLabel(
    private val slotIndex: Int,
    private val chord: D15CustomChordSlot,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // slotIndex is zero-based, so index 0 reads "1键". maxLines = 2 cuts off any text past the
        // second line.
        Text(
            text = "${slotIndex + 1}键\n${chord.name}",
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
            maxLines = 2,
        )
    }
}
