/*
 * File-private adapter that lets code holding only a (Boolean) -> Unit call setPhoneBeatTail on
 * the bound controller.
 */
package com.dorrafen.guitar.ui

import com.dorrafen.guitar.midi.D15HardwareController

private class SetPhoneBeatTailRef(private val controller: D15HardwareController) : (Boolean) -> Unit {
    override fun invoke(tail: Boolean) = controller.setPhoneBeatTail(tail)
}
