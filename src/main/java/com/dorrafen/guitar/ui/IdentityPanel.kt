/*
 * Shows a blocking sheet whenever a transport is set, the identity check has finished and access
 * was not allowed, reading everything from the identity state flow in the view model. The headline
 * and message switch to upgrade wording when the reported firmware supports neither the legacy nor
 * the identity path, and otherwise use generic failure wording. Two local toggles expand the
 * upgrade instructions and the technical details. The actions retry the check, then either switch
 * a USB link to Bluetooth or disconnect any other transport through the BLE manager.
 */
package com.dorrafen.guitar.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorrafen.guitar.R
import com.dorrafen.guitar.ui.pages.ConnectionDisclosure
import com.dorrafen.guitar.ui.pages.ConnectionSheetDialog
import com.dorrafen.guitar.ui.pages.ConnectionGray

@Composable
fun ConnectionIssue(viewModel: AppViewModel) {
    val state by viewModel.identity.state.collectAsState()
    // Returning before the remember calls means the two toggles leave composition whenever the
    // sheet hides, so they start collapsed again the next time a failure is shown. A null
    // transport, a running check or an allowed result each hide the sheet.
    if (state.transport == null || state.checking || state.allowed) return

    var showUpgrade by remember { mutableStateOf(false) }
    var showDetails by remember { mutableStateOf(false) }
    val firmware = state.firmware
    // Null firmware counts as compatible, so an unknown device gets the generic failure texts,
    // while a device with legacySupported and identitySupported both false gets the upgrade texts.
    val incompatible = firmware != null && !firmware.legacySupported && !firmware.identitySupported

    // The dismiss callback is empty, so the sheet stays until the collected state changes, for
    // example after a retry succeeds or the transport is cleared.
    ConnectionSheetDialog(onDismiss = { }) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Icon(
                Icons.Default.Warning,
                contentDescription = null,
                tint = Color(0xFFFF9500),
                modifier = Modifier.size(42.dp)
            )
            Text(
                text = stringResource(if (incompatible) R.string.connection_upgrade_required else R.string.connection_issue_title),
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = stringResource(if (incompatible) R.string.connection_incompatible_message else R.string.connection_failed_message),
                color = Color.White
            )
            // Hardware name and version fill the summary string's two arguments, and the line is
            // left out when no firmware has been reported.
            state.firmware?.let { firmware ->
                Text(
                    text = stringResource(
                        R.string.connection_firmware_summary,
                        firmware.hardwareName,
                        firmware.version
                    ),
                    color = ConnectionGray,
                    fontSize = 13.sp
                )
            }
            Text(
                stringResource(R.string.connection_unavailable_message),
                color = ConnectionGray,
                fontSize = 15.sp
            )
            // Bound method reference to retry on the identity object; this panel itself reacts
            // only to changes in the collected state.
            Button(
                onClick = viewModel.identity::retry
            ) { Text(stringResource(R.string.connection_retry)) }
            OutlinedButton(
                onClick = { showUpgrade = !showUpgrade }
            ) { Text(stringResource(R.string.connection_upgrade_instructions)) }
            if (showUpgrade) {
                Text(
                    stringResource(R.string.connection_upgrade_instructions_detail),
                    color = Color.White,
                    fontSize = 15.sp
                )
            }
            ConnectionDisclosure(
                title = stringResource(R.string.connection_details),
                expanded = showDetails,
                onClick = { showDetails = !showDetails }
            )
            if (showDetails) {
                Text(state.detail, color = Color.White, fontSize = 13.sp)
                // The hint appears only when firmware is known and identitySupported is true, so
                // an unknown or unsupported firmware shows the raw detail text alone.
                state.firmware?.takeIf { it.identitySupported }?.let {
                    Text(
                        text = stringResource(R.string.connection_identity_failure_hint),
                        color = ConnectionGray,
                        fontSize = 13.sp
                    )
                }
            }
            // Exact, case-sensitive match on "USB"; every other non-null transport value takes the
            // disconnect branch, which goes through the BLE manager.
            if (state.transport == "USB") {
                OutlinedButton(
                    onClick = viewModel::useBluetoothTransport
                ) { Text(stringResource(R.string.connection_use_bluetooth)) }
                Text(
                    stringResource(R.string.connection_unplug_hint),
                    color = ConnectionGray,
                    fontSize = 13.sp
                )
            } else {
                OutlinedButton(
                    onClick = viewModel.bleManager::disconnect,
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = Color(0xFFFF3B30)
                    )
                ) { Text(stringResource(R.string.connection_disconnect)) }
            }
        }
    }
}
