/*
 * File-private adapter that binds one D15HardwareController so that a plain
 * (SmartSongGuitarExpressionMode) -> Unit can set its smart-song guitar expression mode on each
 * call.
 */
package com.dorrafen.guitar.ui

import com.dorrafen.guitar.midi.D15HardwareController
import com.dorrafen.guitar.song.accompaniment.SmartSongGuitarExpressionMode

private class SetSmartSongGuitarExpressionRef(private val controller: D15HardwareController) :
    (SmartSongGuitarExpressionMode) -> Unit {
    override fun invoke(mode: SmartSongGuitarExpressionMode) =
        controller.setSmartSongGuitarExpression(mode)
}
