/*
 * Renders the firmware part of a Compose column by picking exactly one of four views from the
 * identity, download and OTA session states. The four views are an unsupported-firmware notice, a
 * wait-for-MAC notice, a progress view while the updater is busy, and an idle view. The idle view
 * holds the status line, the update actions, an online check, an optional test-baseline round trip
 * and a file picker. Every input arrives as a State holder, so reading its value inside Content
 * subscribes the composition and redraws it on change. Buttons only call into the updater, view
 * model or picker, and their outcomes return through those same states.
 */
package com.dorrafen.guitar.ui.pages

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircleOutline
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorrafen.guitar.R
import com.dorrafen.guitar.identity.D15IdentitySession
import com.dorrafen.guitar.ota.D15OTARelease
import com.dorrafen.guitar.ota.D15OTASession
import com.dorrafen.guitar.ota.D15OTAUpdater
import com.dorrafen.guitar.ui.AppViewModel

/**
 * Keeps no state of its own. The two expanded flags live in MutableState owned by the caller, so
 * this object can be rebuilt on any recomposition without collapsing the disclosures.
 */
internal class FirmwareSectionContent(
    private val downloadState: State<D15OTAUpdater.Download>,
    private val updater: D15OTAUpdater,
    private val viewModel: AppViewModel,
    private val picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val sessionState: State<D15OTASession.State>,
    private val identityState: State<D15IdentitySession.State>,
    private val testingEnabledState: State<Boolean>,
    private val testingExpandedState: MutableState<Boolean>,
    private val filesExpandedState: MutableState<Boolean>
) {
    /**
     * Declared on ColumnScope so each emitted row, text and button stacks directly in the caller's
     * Column. The when below is evaluated top to bottom, and only the first matching branch is
     * drawn.
     */
    @Composable
    fun ColumnScope.Content() {
                    // Offered version: the downloaded manifest's, else the session package's
                    val available =
                        downloadState.value.available?.version ?: sessionState.value.version
                    // Null while the device identity is still unknown. In that case the
                    // unsupported check below cannot match, and the later branches decide.
                    val firmware = identityState.value.firmware
                    // Order matters. Unsupported firmware wins even over a busy download, so no
                    // progress or cancel control is shown for such a device.
                    when {
                        firmware != null && !D15OTARelease.supports(firmware) -> {
                            Text(
                                stringResource(R.string.firmware_unsupported),
                                color = Color.White
                            )
                        }
                        // Shown only when all three hold: access is allowed, the firmware is
                        // marked legacy-supported, and no MAC has been read yet. Any other
                        // combination falls through to the busy or idle views.
                        identityState.value.allowed &&
                            identityState.value.firmware?.legacySupported == true &&
                            identityState.value.mac == null -> {
                            Text(stringResource(R.string.firmware_waiting_mac), color = Color.White)
                        }
                        // While busy, only progress and a cancel button are drawn, so the update,
                        // check and file actions cannot be pressed mid-operation.
                        downloadState.value.busy -> {
                            // Only the download phase has a measurable fraction. It is passed as a
                            // lambda so the bar reads progress at draw time.
                            if (downloadState.value.phase == D15OTAUpdater.Phase.DOWNLOAD) {
                                LinearProgressIndicator(
                                    progress = { downloadState.value.progress },
                                    modifier = Modifier.fillMaxWidth()
                                )
                                // The fraction is shown as a whole percent, truncated by toInt.
                                // For example, progress 0.427 becomes 42.7 and is shown as 42.
                                Text(
                                    stringResource(
                                        R.string.firmware_progress,
                                        stringResource(R.string.firmware_downloading),
                                        (downloadState.value.progress * 100).toInt()
                                    ),
                                    color = Color.White
                                )
                            } else {
                                // Phases without a fraction get an indeterminate spinner. The
                                // check phase uses a fixed string, and any other phase shows the
                                // updater's own status text.
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(20.dp),
                                        strokeWidth = 2.dp
                                    )
                                    Text(
                                        when (downloadState.value.phase) {
                                            D15OTAUpdater.Phase.CHECK ->
                                                stringResource(R.string.firmware_checking)
                                            else -> downloadState.value.status
                                        },
                                        color = Color.White
                                    )
                                }
                            }
                            // One cancel call serves every phase. Only the label changes: the
                            // check gets its own wording and every other phase the download one.
                            TextButton(onClick = CancelDownloadAction(updater)) {
                                CancelDownloadLabel(downloadState)
                            }
                        }
                        else -> {
                            // The idle view draws a status row first, then the optional update
                            // actions, then the check and disclosure controls.
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // The check icon appears only for the SUCCESS stage, and every
                                // other stage, IDLE included, uses the info icon. Neither icon has
                                // a content description, so screen readers rely on the text beside
                                // it.
                                Icon(
                                    if (sessionState.value.stage == D15OTASession.Stage.SUCCESS) {
                                        Icons.Default.CheckCircleOutline
                                    } else {
                                        Icons.Default.Info
                                    },
                                    contentDescription = null,
                                    modifier = Modifier.size(20.dp),
                                    tint = Color.White.copy(alpha = 0.75f)
                                )
                                // Text priority runs in this order: a running or finished
                                // session's status, then the last check result, then a hint if the
                                // updater status is blank, otherwise that status.
                                Text(
                                    when {
                                        sessionState.value.stage != D15OTASession.Stage.IDLE ->
                                            sessionState.value.status
                                        downloadState.value.checkResult != null ->
                                            stringResource(
                                                when (downloadState.value.checkResult) {
                                                    D15OTAUpdater.CheckResult.CURRENT ->
                                                        R.string.firmware_current
                                                    D15OTAUpdater.CheckResult.AVAILABLE ->
                                                        R.string.firmware_available
                                                    D15OTAUpdater.CheckResult.BASELINE_CURRENT ->
                                                        R.string.firmware_baseline_current
                                                    D15OTAUpdater.CheckResult.BASELINE_AVAILABLE ->
                                                        R.string.firmware_baseline_available
                                                    else -> R.string.firmware_no_newer
                                                }
                                            )
                                        // A status that is empty or only whitespace counts as
                                        // blank and shows the hint instead.
                                        downloadState.value.status.isBlank() ->
                                            stringResource(R.string.firmware_check_hint)
                                        else -> downloadState.value.status
                                    },
                                    color = Color.White
                                )
                            }
                            // This is an inequality test, not an ordering, so any offered version
                            // that differs is shown, older ones too. When the installed version is
                            // unknown, any non-null offer qualifies. For example, offer 1.2.0
                            // against installed 1.1.0 shows the actions, while 1.2.0 against 1.2.0
                            // hides them.
                            if (available != null && available != identityState.value.firmware?.version) {
                                // This only warns. The buttons below are still drawn, and whether
                                // they work depends on the updater's own enabled flags.
                                if (identityState.value.transport != "BLE") {
                                    Text(
                                        stringResource(R.string.firmware_bluetooth_required),
                                        color = ConnectionGray,
                                        fontSize = 13.sp
                                    )
                                }
                                // A downloaded manifest routes through the updater's
                                // download-and-install path. Without one, the fallback uses a
                                // package already held by the session.
                                if (downloadState.value.available != null) {
                                    TextButton(
                                        onClick = DownloadAndInstallAction(updater),
                                        enabled = updater.canDownloadAndInstall
                                    ) {
                                        with(DownloadButtonLabel(updater, available, downloadState)) { invoke() }
                                    }
                                } else {
                                    // Drawn only when the session holds a firmware package. This
                                    // path starts through the view model rather than the updater,
                                    // and it is gated by the session's canStart.
                                    updater.session.firmwarePackage?.let {
                                        TextButton(
                                            onClick = { viewModel.startFirmwareUpdate() },
                                            enabled = updater.session.canStart
                                        ) {
                                            InstallSelectedLabel(available)
                                        }
                                    }
                                }
                            }
                            // Always shown in the idle view. Its enabled state, canCheckOnline,
                            // also gates the baseline check and the file picker below.
                            TextButton(
                                onClick = CheckLatestAction(updater),
                                enabled = updater.canCheckOnline
                            ) {
                                Text(stringResource(R.string.firmware_check))
                            }
                            // Both a caller-side testing toggle and updater support are required.
                            // Without either, neither the disclosure nor its contents appear.
                            if (testingEnabledState.value && updater.supportsTestBaseline) {
                                ConnectionDisclosure(
                                    title = stringResource(R.string.firmware_round_trip),
                                    expanded = testingExpandedState.value,
                                    onClick = { testingExpandedState.value = !testingExpandedState.value }
                                )
                                if (testingExpandedState.value) {
                                    // Shares the online-check gate, so a baseline check cannot
                                    // start while an online check is disallowed.
                                    TextButton(
                                        onClick = CheckTestBaselineAction(updater),
                                        enabled = updater.canCheckOnline
                                    ) {
                                        Text(stringResource(R.string.firmware_check_baseline))
                                    }
                                    Text(
                                        stringResource(R.string.firmware_baseline_hint),
                                        color = ConnectionGray,
                                        fontSize = 13.sp
                                    )
                                }
                            }
                            // Collapsed by default only if the caller's flag starts false.
                            // Toggling it flips that shared flag.
                            ConnectionDisclosure(
                                title = stringResource(R.string.firmware_from_file),
                                expanded = filesExpandedState.value,
                                onClick = { filesExpandedState.value = !filesExpandedState.value }
                            )
                            if (filesExpandedState.value) {
                                // The MIME list offers octet-stream first, with the wildcard as a
                                // fallback so files of any type can be chosen. The chosen Uri, or
                                // null if the user cancels, goes to the launcher's callback, not
                                // back to this class.
                                TextButton(
                                    onClick = {
                                        picker.launch(arrayOf("application/octet-stream", "*/*"))
                                    },
                                    enabled = updater.canCheckOnline
                                ) {
                                    Text(stringResource(R.string.firmware_select_file))
                                }
                            }
                        }
                    }
    }
}
