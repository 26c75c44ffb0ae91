/*
 * Draws the frequency, gain and Q sliders for one equalizer band. Each slider shows a stored
 * integer field, and each change is turned back into a clamped integer. That value goes into
 * editBand as a copy of the band at the same index.
 */
package com.dorrafen.guitar.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.dorrafen.guitar.midi.D15BoardSettings
import com.dorrafen.guitar.midi.D15EqBand
import java.util.Locale
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToInt

internal class GuitarEqBandSliders(
    private val value: D15EqBand,
    private val index: Int,
    private val editable: Boolean,
    private val model: D15BoardSettings,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // The frequency slider works on a log10 scale
        val logMin = log10(60f)
        val logMax = log10(12000f)
        EqSlider(
            "频率", "${value.frequency} Hz", "频段${index + 1}频率", log10(value.frequency.toFloat()), logMin..logMax, 0, editable, { setFrequency(index, model, it) },
        )
        // Gain is kept as 0..36 in half-dB steps offset by -12 dB: 0 shows -12.0 dB, 24 shows +0.0
        // dB and 36 shows +6.0 dB. Locale.ROOT keeps a dot as the decimal mark.
        EqSlider(
            "增益", "%+.1f dB".format(Locale.ROOT, value.gain / 2.0 - 12), "频段${index + 1}增益", value.gain.toFloat(), 0f..36f, 35, editable, { setGain(index, model, it) },
        )
        // Q is kept in tenths, so 5..40 shows 0.5 to 4.0.
        EqSlider(
            "频宽（Q）", "%.1f".format(Locale.ROOT, value.q / 10.0), "频段${index + 1}频宽", value.q.toFloat(), 5f..40f, 34, editable, { setQ(index, model, it) },
        )
    }

    private fun setFrequency(index: Int, settings: D15BoardSettings, logValue: Float) {
        // Undoes the log scale and rounds to whole 10 Hz: 2.5 gives 316.2 Hz, 31.62 rounds to 32,
        // so 320 Hz is stored.
        val frequency = ((10.0.pow(logValue.toDouble()) / 10).roundToInt() * 10).coerceIn(60, 12_000)
        editBand(settings, index) { it.copy(frequency = frequency) }
    }

    private fun setGain(index: Int, settings: D15BoardSettings, value: Float) {
        editBand(settings, index) { it.copy(gain = value.roundToInt().coerceIn(0, 36)) }
    }

    private fun setQ(index: Int, settings: D15BoardSettings, value: Float) {
        editBand(settings, index) { it.copy(q = value.roundToInt().coerceIn(5, 40)) }
    }
}
