/*
 * Renders one custom chord slot as a full-width clickable text row in a lazy list, passing the
 * tapped slot to the caller's callback.
 */
package com.dorrafen.guitar.ui.pages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorrafen.guitar.midi.D15CustomChordSlot

@Composable
internal fun LazyItemScope.CustomChordPickerItem(
    items: List<D15CustomChordSlot>,
    index: Int,
    onSelect: (D15CustomChordSlot) -> Unit,
) {
    // Indexing throws if index is outside items, so the caller must pass one taken from the same
    // list.
    val slot = items[index]
    // The click handler pairs onSelect with this slot. Padding follows clickable, so the padded
    // area also takes taps.
    Text(
        slot.name,
        Modifier
            .fillMaxWidth()
            .clickable(onClick = ChordPickerSelectAction(onSelect, slot))
            .padding(horizontal = 8.dp, vertical = 12.dp),
        fontSize = 15.sp
    )
}
