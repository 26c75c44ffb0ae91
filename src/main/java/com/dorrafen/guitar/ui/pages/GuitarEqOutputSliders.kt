/*
 * Draws the total-output and reverb sliders, a hint line and a reset button for the guitar EQ.
 * Labels read the passed state, while each edit copies model.eq's current values and hands them to
 * model.editEq.
 */
package com.dorrafen.guitar.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp
import com.dorrafen.guitar.midi.D15BoardSettings
import com.dorrafen.guitar.midi.D15DeviceSettingsSession
import com.dorrafen.guitar.midi.D15EqValues
import java.util.Locale
import kotlin.math.roundToInt

internal class GuitarEqOutputSliders(private val editable: Boolean, private val model: D15BoardSettings, private val state: State<D15DeviceSettingsSession.State<D15EqValues>>, private val reset: MutableState<Boolean>) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Output is kept as 0..36 in half-dB steps from -18 dB, so 0 shows -18.0 dB and 36 shows
        // +0.0 dB. Rounding plus the clamp keep the stored value whole and in range.
        EqSlider(
            "总输出", "%+.1f dB".format(Locale.ROOT, state.value.values.output / 2.0 - 18), "吉他总输出", state.value.values.output.toFloat(), 0f..36f, 35, editable, { model.editEq(model.eq.state.value.values.copy(output = it.roundToInt().coerceIn(0, 36))) },
        )
        // Reverb is a percentage held to 0..50.
        EqSlider(
            "混响", "${state.value.values.wet}%", "吉他混响", state.value.values.wet.toFloat(), 0f..50f, 49, editable, { model.editEq(model.eq.state.value.values.copy(wet = it.roundToInt().coerceIn(0, 50))) },
        )
        Text("增益为 0 时不改变该频段；Q 越大，影响的频率范围越窄。出现破音时降低增益或总输出。", fontSize = 12.sp)
        // The button only raises the reset flag, and it is disabled when editing is off.
        TextButton(onClick = { reset.value = true }, enabled = editable, content = GuitarEqResetLabel)
    }
}
