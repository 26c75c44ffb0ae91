/*
 * Drives the app-update flow from the D15AppUpdates state held by the view model. AppUpdateCheck
 * shows a manual check button and a status line that follow the feedback value. AppUpdateHost
 * folds connection, transfer and import flows into one idle flag and pushes it to appUpdates after
 * each composition. It clears the flag when it leaves composition. A pending release prompt
 * appears as a dialog only while that flag is true, and its buttons call dismiss or openUpdate.
 */
package com.dorrafen.guitar.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource

import com.dorrafen.guitar.R
import com.dorrafen.guitar.update.D15AppUpdates

@Composable
fun AppUpdateCheck(viewModel: AppViewModel) {
    val updates = viewModel.appUpdates
    val state by updates.state.collectAsState()
    // Disabling the button during CHECKING keeps a second manual check from starting while one is
    // still running.
    TextButton(
        enabled = state.feedback != D15AppUpdates.Feedback.CHECKING,
        onClick = updates::checkManually
    ) {
        Text(
            stringResource(
                if (state.feedback == D15AppUpdates.Feedback.CHECKING) {
                    R.string.app_update_checking
                } else R.string.app_update_check
            )
        )
    }
    // CHECKING and any feedback value not listed here map to null, so no status line is drawn.
    val message = when (state.feedback) {
        D15AppUpdates.Feedback.CURRENT -> stringResource(R.string.app_update_current)
        D15AppUpdates.Feedback.AVAILABLE ->
            stringResource(R.string.app_update_found, state.latest?.versionName ?: "")
        D15AppUpdates.Feedback.FAILED -> stringResource(R.string.app_update_failed)
        D15AppUpdates.Feedback.OPEN_FAILED -> stringResource(R.string.app_update_open_failed)
        else -> null
    }
    message?.let {
        Text(
            it,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

@Composable
fun AppUpdateHost(
    viewModel: AppViewModel,
    active: Boolean
) {
    // When a transport is set, the main screen counts as idle only once the identity check has
    // finished and allowed is true.
    val identity by viewModel.identity.state.collectAsState()
    val bleConnecting by viewModel.bleManager.isConnecting.collectAsState()
    val bleScanning by viewModel.bleManager.isScanning.collectAsState()
    val usbAvailable by viewModel.usbMIDIManager.hasAvailableDevice.collectAsState()
    val usbConnected by viewModel.usbMIDIManager.isConnected.collectAsState()
    // An available USB device that is not connected blocks idle, unless Bluetooth is temporarily
    // in use instead.
    val tempBle by viewModel.usbMIDIManager.temporarilyUsingBluetooth.collectAsState()
    val ota by viewModel.otaUpdater.session.state.collectAsState()
    val otaDownload by viewModel.otaUpdater.download.collectAsState()
    val songDownload by viewModel.officialSongs.state.collectAsState()
    val onlineSession by viewModel.onlineLibrary.state.collectAsState()
    val songImport by viewModel.songPractice.importProgress.collectAsState()
    // The update prompt is only shown while no connection, transfer or import is in progress.
    val mainIdle = active &&
        !bleConnecting &&
        !bleScanning &&
        !identity.checking &&
        (identity.transport == null || identity.allowed) &&
        (!usbAvailable || usbConnected || tempBle) &&
        !ota.busy &&
        !otaDownload.busy &&
        !songDownload.busy &&
        !onlineSession.busy &&
        !onlineSession.loading &&
        !songImport.isRunning
    // SideEffect runs after every committed composition, so appUpdates always holds the latest
    // mainIdle value.
    SideEffect { viewModel.appUpdates.setMainIdle(mainIdle) }
    DisposableEffect(viewModel) {
        // Disposal resets the flag to false, so a removed host or a replaced view model cannot
        // leave appUpdates treating the app as idle.
        onDispose { viewModel.appUpdates.setMainIdle(false) }
    }
    val updateState by viewModel.appUpdates.state.collectAsState()
    // This code does not clear the prompt when the app is busy, so the dialog appears again once
    // mainIdle turns true.
    updateState.prompt?.takeIf { mainIdle }?.let { release ->
        val uriHandler = LocalUriHandler.current
        AlertDialog(
            onDismissRequest = viewModel.appUpdates::dismiss,
            title = { Text(stringResource(R.string.app_update_found, release.versionName)) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // Blank notes, including notes of only whitespace, are replaced by the
                    // fallback string.
                    Text(
                        release.notes.ifBlank {
                            stringResource(R.string.app_update_notes_fallback)
                        }
                    )
                    // An open failure is shown inside the dialog, so the user sees it while the
                    // prompt stays up.
                    if (updateState.feedback == D15AppUpdates.Feedback.OPEN_FAILED) {
                        Text(
                            stringResource(R.string.app_update_open_failed),
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.appUpdates.openUpdate(uriHandler::openUri)
                    }
                ) { Text(stringResource(R.string.app_update_go)) }
            },
            dismissButton = {
                TextButton(onClick = viewModel.appUpdates::dismiss) {
                    // The Later button and a tap outside the dialog both call the same dismiss
                    // method.
                    Text(stringResource(R.string.app_update_later))
                }
            }
        )
    }
}
