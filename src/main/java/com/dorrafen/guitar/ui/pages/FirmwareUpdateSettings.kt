/*
 * Draws the firmware update sheet and the app-wide progress overlay, and both read the updater's
 * session state. The sheet collects the updater's download, session and testing flows, plus the
 * view model's identity, as Compose State. It passes those holders whole to FirmwareVersionRows
 * and FirmwareSectionContent, which read the values when they recompose. Closing is tied to the
 * busy flag in both places: the sheet ignores close requests while the session is busy, and the
 * overlay is composed only while it is busy, so the overlay takes over from the sheet.
 */
package com.dorrafen.guitar.ui.pages

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.dorrafen.guitar.R
import com.dorrafen.guitar.ota.D15OTAUpdater
import com.dorrafen.guitar.ui.AppViewModel
import com.dorrafen.guitar.ui.D15IconAction

/**
 * Firmware update sheet drawn over the connection sheet: installed and offered versions, then the
 * updater's actions. Opening it checks online once per connection; leaving it cancels a check still
 * running. A local file goes through the picker to the view model. updater is the view model's;
 * tests hand in one built with the updater's check and download seams.
 */
@Composable
internal fun FirmwareUpdateSettings(
    viewModel: AppViewModel,
    onDismiss: () -> Unit,
    updater: D15OTAUpdater = viewModel.otaUpdater,
) {
    // These stay as State holders rather than read values, so the rows and section content below
    // pick up changes on their own recomposition.
    val download = updater.download.collectAsState()
    val session = updater.session.state.collectAsState()
    val identity = viewModel.identity.state.collectAsState()
    val testingEnabled = updater.roundTripTesting.collectAsState()
    // rememberSaveable keeps both expanded flags across configuration changes and recreation. Both
    // start collapsed.
    val testingExpanded = rememberSaveable { mutableStateOf(false) }
    val filesExpanded = rememberSaveable { mutableStateOf(false) }
    // OpenDocument yields null when the picker is cancelled, so only a chosen uri reaches
    // loadFirmwareFile.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(viewModel::loadFirmwareFile)
    }
    // Keyed on updater, so handing in a different updater disposes the old effect and runs the
    // check again for the new one. DisposableEffect must end with a DisposableEffectResult, and
    // CancelCheckOnDispose(updater) is that result.
    DisposableEffect(updater) {
        updater.checkLatestIfNeeded()
        CancelCheckOnDispose(updater)
    }
    // Like the connection sheet, it stays open while an update runs.
    val dismiss = { if (!session.value.busy) onDismiss() }
    ConnectionSheetDialog(onDismiss = dismiss) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(top = 18.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.firmware_update),
                    modifier = Modifier.weight(1f),
                    fontSize = 24.sp,
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                )
                D15IconAction(onClick = dismiss, container = Color.White.copy(alpha = 0.08f)) {
                    Icon(Icons.Default.Close, stringResource(R.string.action_close), Modifier.size(18.dp), Color.White)
                }
            }
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(Color.White.copy(alpha = 0.08f), RoundedCornerShape(8.dp))
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                FirmwareVersionRows(identity, download, session)
                Text(stringResource(R.string.firmware_update_guidance), color = ConnectionGray, fontSize = 13.sp)
                // FirmwareSectionContent takes every state holder and action as a constructor
                // argument. Its Content() runs inside with, in that object's scope, within this
                // card's Column.
                with(
                    FirmwareSectionContent(
                        download, updater, viewModel, picker, session, identity,
                        testingEnabled, testingExpanded, filesExpanded,
                    )
                ) { Content() }
            }
        }
    }
}

/**
 * App-wide overlay while a firmware session is busy, restart included. It can't be dismissed; the
 * session's own cancel is offered while it allows one.
 */
@Composable
fun FirmwareUpdateProgress(viewModel: AppViewModel) {
    val state = viewModel.otaUpdater.session.state.collectAsState()
    // Returning before Dialog means no dialog is composed at all once busy turns false, so the
    // overlay disappears by itself.
    if (!state.value.busy) return
    // An empty onDismissRequest together with both dismiss flags off leaves no back-press or
    // outside-tap way to close the overlay.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
    ) {
        Surface(shape = RoundedCornerShape(12.dp), color = ConnectionBackground) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.firmware_update), fontSize = 18.sp, color = Color.White, fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.firmware_update_guidance), color = ConnectionGray, fontSize = 13.sp)
                // FirmwareProgressSection(state, viewModel) produces a composable function value,
                // and the trailing () invokes it right here.
                FirmwareProgressSection(state, viewModel)()
            }
        }
    }
}
