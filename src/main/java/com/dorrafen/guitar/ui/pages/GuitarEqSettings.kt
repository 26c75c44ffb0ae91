/*
 * Shows a button that opens a large dialog for editing the board's equalizer bands and output
 * values, all read from the eq state flow of viewModel.boardSettings. GuitarEqSettings only
 * toggles whether the dialog is composed. GuitarEqDialog collects the eq state and marks the eq
 * section visible for as long as the dialog stays composed. It derives one editable flag that
 * gates the sliders and saving, and lays out status lines, per-band sliders, output sliders,
 * reread and save buttons and a reset confirmation. editBand stages a single band change through
 * editEq, and EqSlider draws one labelled slider.
 */
package com.dorrafen.guitar.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.dorrafen.guitar.midi.D15BoardSettings
import com.dorrafen.guitar.midi.D15EqBand
import com.dorrafen.guitar.ui.AppViewModel

import kotlin.ranges.ClosedFloatingPointRange

@Composable
fun GuitarEqSettings(viewModel: AppViewModel) {
    // Held with remember rather than rememberSaveable, so the open dialog survives recomposition
    // but not recreation of the activity.
    var showDialog by remember { mutableStateOf(false) }

    OutlinedButton(onClick = { showDialog = true }, modifier = Modifier.fillMaxWidth()) {
        Text(text = "Настроить 5-полосный EQ")
    }
    // Closing resets the flag, which removes the dialog from composition and runs its
    // DisposableEffect cleanup.
    if (showDialog) GuitarEqDialog(viewModel = viewModel, onClose = { showDialog = false })
}

// Replaces the band at [index] with the result of [transform] and stages the edited values.
internal fun editBand(settings: D15BoardSettings, index: Int, transform: (D15EqBand) -> D15EqBand) {
    // Reads the flow's current value rather than a composed snapshot, so each edit builds on
    // whatever was staged last. The edit is staged even when no band was replaced.
    val current = settings.eq.state.value.values
    // For example, bands [a, b, c] with index 1 become [a, transform(b), c]. A negative or
    // too-large index matches no position, so the copy is identical to the current list.
    val bands = current.bands.mapIndexed { bandIndex, item ->
        if (bandIndex == index) transform(item) else item
    }
    settings.editEq(current.copy(bands = bands))
}

/**
 * Typed as a RowScope extension so it can be passed straight into a button's content slot.
 */
internal val GuitarEqResetLabel: @Composable RowScope.() -> Unit = { Text(text = "Сброс") }

@Composable
private fun GuitarEqDialog(viewModel: AppViewModel, onClose: () -> Unit) {
    val settings = viewModel.boardSettings
    // The State object is kept separately from the delegated value so children such as the output
    // sliders and the save label can read it themselves.
    val stateHolder = settings.eq.state.collectAsState()
    val state by stateHolder
    // Editing needs a live connection, a completed read from the board (ready) and no write in
    // progress. The reset button, every slider and the save button all share this flag.
    val editable = state.connected && state.ready && !state.saving
    // Passed to GuitarEqOutputSliders, and the AlertDialog below is shown while this is true.
    val confirmReset = remember { mutableStateOf(false) }

    // Keyed on settings, so if the instance changes, the old one is marked invisible before the
    // new one is marked visible.
    DisposableEffect(settings) {
        settings.eq.setVisible(true)
        onDispose { settings.eq.setVisible(false) }
    }

    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Because usePlatformDefaultWidth is false, these fractions apply to the whole window
        // instead of the platform's narrow dialog width.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.96f)
                .fillMaxHeight(0.92f),
            shape = RoundedCornerShape(12.dp)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(text = "Настройка EQ", fontSize = 18.sp, modifier = Modifier.weight(1f))
                    TextButton(onClick = onClose) { Text(text = "Закрыть") }
                }

                Text(
                    text = buildString {
                        append("Подключение: ").append(if (state.connected) "есть" else "нет")
                        // Busy takes precedence. A connection with no request running shows "done"
                        // and no connection shows "waiting".
                        append(" · Чтение: ").append(if (state.busy) "выполняется" else if (state.connected) "готово" else "ожидание")
                        if (state.dirty) append(" · Есть локальные изменения")
                    },
                    fontSize = 12.sp
                )
                if (!editable) {
                    Text(text = "Для редактирования подключитесь к Main и подождите, пока изменения с платы будут полностью загружены.", fontSize = 12.sp)
                }
                PeripheralStatus(state.status)

                HorizontalDivider()

                // weight(1f) gives the scrolling area only the height left over, keeping the
                // header and the button row on screen while the sliders scroll.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Each helper returns a composable block that is invoked here with this column
                    // as its receiver scope. The index identifies which band the block edits.
                    state.values.bands.forEachIndexed { index, value ->
                        GuitarEqBandSliders(value, index, editable, settings)(this)
                    }
                    // Drawn after the bands inside the same scroll area, and it receives
                    // confirmReset so it can ask for the reset confirmation.
                    GuitarEqOutputSliders(editable, settings, stateHolder, confirmReset)(this)
                }

                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Rereading needs only a connection and no request already running. It is not
                    // gated on saving or dirty.
                    OutlinedButton(onClick = GuitarEqReadAction(settings.eq), enabled = state.connected && !state.busy) {
                        Text(text = "Перечитать")
                    }
                    Spacer(Modifier.weight(1f))
                    // Saving is offered only when editing is allowed and there are staged
                    // changes.
                    Button(onClick = GuitarEqSaveAction(settings.eq), enabled = editable && state.dirty) {
                        // The label is given the state holder so it can read the state itself.
                        GuitarEqSaveLabel(stateHolder)(this)
                    }
                }
            }
        }
    }

    // Composed outside the Dialog, so it appears above it. Confirming calls resetEq and then
    // closes the prompt, and dismissing only closes it.
    if (confirmReset.value) {
        AlertDialog(
            onDismissRequest = { confirmReset.value = false },
            confirmButton = { TextButton(onClick = { settings.resetEq(); confirmReset.value = false }) { Text(text = "Сбросить") } },
            dismissButton = { TextButton(onClick = { confirmReset.value = false }) { Text(text = "Отмена") } },
            title = { Text(text = "Сбросить EQ/каналы к значениям по умолчанию?") },
            text = { Text(text = "Изменения применятся только после записи в плату.") }
        )
    }
}

/**
 * Puts the label and the formatted value on one row above a Material3 Slider, and exposes
 * description as the slider's accessibility text. steps is the number of stops between the ends,
 * so a range of 0f..10f with steps = 9 snaps to each whole number.
 */
@Composable
internal fun EqSlider(
    label: String,
    valueText: String,
    description: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    steps: Int,
    enabled: Boolean,
    onValueChange: (Float) -> Unit
) {
    Row(modifier = Modifier.fillMaxWidth()) {
        Text(text = label, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(text = valueText, fontSize = 12.sp)
    }
    Slider(
        value = value,
        onValueChange = onValueChange,
        enabled = enabled,
        valueRange = range,
        steps = steps,
        modifier = Modifier.semantics { contentDescription = description }
    )
}
