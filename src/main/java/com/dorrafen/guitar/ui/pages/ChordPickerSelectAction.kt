/*
 * Binds one chord slot to an onSelect callback, giving a no-argument action that passes that
 * chord.
 */
package com.dorrafen.guitar.ui.pages

import com.dorrafen.guitar.midi.D15CustomChordSlot

internal class ChordPickerSelectAction(
    private val onSelect: (D15CustomChordSlot) -> Unit,
    private val chord: D15CustomChordSlot,
) : () -> Unit {
    override fun invoke() {
        onSelect(chord)
    }
}
