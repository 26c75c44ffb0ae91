/*
 * Draws the chord-bank section of a settings column: a pickable row for each ChordBank entry, two
 * buttons that copy a preset bank into the custom slots, a grid of custom slot buttons, save and
 * read buttons for the hardware, and a status line. Everything shown is read from
 * hardwareState.value, so the section redraws whenever D15HardwareState changes. Taps never change
 * that state directly; they send commands or call methods on viewModel.hardware. The one exception
 * is editingCustomSlot, which is owned by the caller and set here to the index of the tapped slot.
 */
package com.dorrafen.guitar.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorrafen.guitar.midi.ChordBank
import com.dorrafen.guitar.midi.D15ChordDisplayFormatter
import com.dorrafen.guitar.midi.D15HardwareCommand
import com.dorrafen.guitar.midi.D15HardwareState
import com.dorrafen.guitar.ui.AppViewModel

/**
 * isActuallyConnected only enables or disables the two transfer buttons at the bottom. Bank
 * selection, copying and slot editing are always clickable.
 */
@Suppress("ktlint:standard:function-naming")
@Composable
internal fun ColumnScope.ChordBankContent(
    viewModel: AppViewModel,
    hardwareState: State<D15HardwareState>,
    editingCustomSlot: MutableState<Int?>,
    isActuallyConnected: Boolean,
) {
    // Rows follow the enum's declaration order. A tap only sends SetChordBank, so the check mark
    // moves only after the hardware state reports the new chordBank. clickable comes before
    // background and padding, so the whole padded row is the tap target.
    ChordBank.entries.forEach { bank ->
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable { viewModel.hardware.send(D15HardwareCommand.SetChordBank(bank)) }
                    .background(
                        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f),
                        RoundedCornerShape(8.dp),
                    ).padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Selection is compared against the reported state rather than held locally. A bank is
            // ticked only when chordBank equals that entry.
            val isSelected = hardwareState.value.chordBank == bank
            // RoundedCornerShape(50) is a percentage, so the 18dp box is a circle. When selected
            // it is filled with primary and has no outline. When not selected it is transparent
            // with a 1dp outline.
            Box(
                modifier =
                    Modifier
                        .size(18.dp)
                        .background(
                            if (isSelected) MaterialTheme.colorScheme.primary else Color.Transparent,
                            RoundedCornerShape(50),
                        ).border(
                            1.dp,
                            if (isSelected) Color.Transparent else MaterialTheme.colorScheme.onSurfaceVariant,
                            RoundedCornerShape(50),
                        ),
                contentAlignment = Alignment.Center,
            ) {
                if (isSelected) {
                    Icon(
                        imageVector = Icons.Filled.Check,
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = MaterialTheme.colorScheme.onPrimary,
                    )
                }
            }
            Column(
                modifier = Modifier,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = bank.displayName,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The formatter builds the summary from both the bank and the full hardware state.
                // maxLines = 1 keeps each row at a fixed height even if the summary is long.
                Text(
                    text = D15ChordDisplayFormatter.chordKeySummary(bank, hardwareState.value),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                )
            }
        }
    }

    Text("自定义按键", color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both copy buttons pass a fixed bank to copyChordBankToCustomSlots. That method decides
        // how the existing custom slots are replaced.
        OutlinedButton(
            onClick = { viewModel.hardware.copyChordBankToCustomSlots(ChordBank.C_MAJOR) },
            modifier = Modifier.weight(1f).height(36.dp),
            contentPadding = PaddingValues(horizontal = 8.dp),
        ) {
            Text("← 复制 C 调", maxLines = 1)
        }
        OutlinedButton(
            onClick = { viewModel.hardware.copyChordBankToCustomSlots(ChordBank.G_MAJOR) },
            modifier = Modifier.weight(1f).height(36.dp),
            contentPadding = PaddingValues(horizontal = 8.dp),
        ) {
            Text("← 复制 G 调", maxLines = 1)
        }
    }
    // Custom slots are laid out four per row
    hardwareState.value.customChordSlots.chunked(4).forEachIndexed { rowIndex, rowSlots ->
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // slotIndex restores the flat position in customChordSlots. For example, rowIndex 2
            // and columnIndex 1 give 2*4+1 = 9. A shorter last row stretches its buttons, because
            // each has weight(1f): ten slots become rows of 4, 4 and 2, and the last two buttons
            // are each half the row wide.
            rowSlots.forEachIndexed { columnIndex, slot ->
                val slotIndex = rowIndex * 4 + columnIndex
                OutlinedButton(
                    onClick = { editingCustomSlot.value = slotIndex },
                    modifier = Modifier.weight(1f).height(40.dp),
                    contentPadding = PaddingValues(horizontal = 4.dp),
                ) {
                    // ChordSlotLabel returns a content lambda that is applied at once to the
                    // button's RowScope.
                    ChordSlotLabel(slotIndex, slot)(this)
                }
            }
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The save and read buttons share one enable rule. Both are off while disconnected, and
        // both are off while any custom-chord transfer is in progress, so a second transfer cannot
        // start on top of a running one.
        Button(
            onClick = { viewModel.hardware.syncCustomChordBankToHardware() },
            modifier = Modifier.weight(1f).height(36.dp),
            enabled = isActuallyConnected && !hardwareState.value.isCustomChordTransferInProgress,
            contentPadding = PaddingValues(horizontal = 6.dp),
        ) {
            Text("保存到硬件", maxLines = 1)
        }
        OutlinedButton(
            onClick = { viewModel.hardware.requestCustomChordBankFromHardware() },
            modifier = Modifier.weight(1f).height(36.dp),
            enabled = isActuallyConnected && !hardwareState.value.isCustomChordTransferInProgress,
            contentPadding = PaddingValues(horizontal = 6.dp),
        ) {
            Text("从硬件读取", maxLines = 1)
        }
    }
    // The status text is shown exactly as the state supplies it. Its colour switches to primary
    // only when the text contains the saved marker; any other message uses the muted
    // onSurfaceVariant.
    Text(
        text = hardwareState.value.customChordSyncText,
        color =
            if (hardwareState.value.customChordSyncText.contains("已保存")) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
        fontSize = 12.sp,
    )
}
