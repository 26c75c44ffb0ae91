/*
 * Draws the lazy-list row at a given index as a filter chip, marked selected when its pattern
 * equals the current one; a click passes that pattern to the selection callback.
 */
package com.dorrafen.guitar.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import com.dorrafen.guitar.midi.HardwareRhythmPattern

internal class RhythmSettingsItem(
    private val items: List<HardwareRhythmPattern>,
    private val selectedPattern: HardwareRhythmPattern,
    private val onSelect: (HardwareRhythmPattern) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val pattern = items[index]
        FilterChip(
            selected = pattern == selectedPattern,
            onClick = { onSelect(pattern) },
            label = { RhythmChipLabel(pattern) },
        )
    }
}
