/*
 * Renders the body of the connection sheet: a header with a close button, a status card, optional
 * scan controls and a scrolling area. The status card shows connection progress, device identity
 * details and a USB/Bluetooth route switch. The scrolling area shows one of three things: a route
 * activity message, an empty-state message or the BLE device list. The class keeps the state
 * handles it is built with, and invoke reads their values during composition, so the sheet
 * recomposes when any of them change. User actions go to AppViewModel and its bleManager, and
 * three MutableState flags are written back. The close, disconnect, firmware update and route
 * controls are disabled while the OTA session reports busy; the scan button, the show-all toggle
 * and the device rows are not.
 */
package com.dorrafen.guitar.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowCircleDown
import androidx.compose.material.icons.filled.Cable
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SettingsInputAntenna
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorrafen.guitar.R
import com.dorrafen.guitar.ble.BLEDevice
import com.dorrafen.guitar.identity.D15IdentitySession
import com.dorrafen.guitar.ota.D15OTASession
import com.dorrafen.guitar.ui.AppViewModel

/**
 * Most parameters are read-only State handles. showAll, expanded and showsUpdate are MutableState
 * because this class writes them back. visibleDevices is a plain List rather than State, so it
 * stays fixed for the lifetime of an instance, while devices is read live; the empty-state text
 * compares the two.
 */
internal class BLEDeviceSheetBoxContent(
    private val state: ConnectionSheetState,
    private val scanning: State<Boolean>,
    private val viewModel: AppViewModel,
    private val showAll: MutableState<Boolean>,
    private val dismiss: () -> Unit,
    private val usbConnected: State<Boolean>,
    private val bluetoothStateText: State<String>,
    private val ota: State<D15OTASession.State>,
    private val expanded: MutableState<Boolean>,
    private val showsUpdate: MutableState<Boolean>,
    private val connectedName: State<String?>,
    private val identity: State<D15IdentitySession.State>,
    private val statusText: State<String>,
    private val bleConnected: State<Boolean>,
    private val connecting: State<Boolean>,
    private val reconnecting: State<Boolean>,
    private val usbPaused: State<Boolean>,
    private val usbAvailable: State<Boolean>,
    private val usbStatus: State<String>,
    private val visibleDevices: List<BLEDevice>,
    private val devices: State<List<BLEDevice>>,
) {

    /**
     * Declared as operator invoke so an instance can be called like a function with the enclosing
     * BoxWithConstraintsScope. It needs that scope only to read maxHeight for the compact
     * decision.
     */
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {

            // Short screens or large fonts scroll the whole sheet instead of only the device list
            val compact = boxScope.maxHeight < 520.dp || LocalDensity.current.fontScale > 1.3f
            // For example, a maxHeight of 480.dp, or 700.dp with fontScale 1.5, gives compact
            // true, so the outer column scrolls. At 700.dp with fontScale 1.0 the outer column
            // stays fixed, and the device list below takes the remaining height with its own
            // scroll.
            val scrollMod = if (compact) Modifier.verticalScroll(rememberScrollState()) else Modifier
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .then(scrollMod)
                    .padding(horizontal = 20.dp)
                    .padding(top = 18.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(5.dp),
                    ) {
                        Text(
                            text = stringResource(R.string.connection_title),
                            fontSize = 24.sp,
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            text = if (usbConnected.value) stringResource(R.string.connection_wired_subtitle) else bluetoothStateText.value,
                            fontSize = 12.sp,
                            color = ConnectionGray,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                    // The 44.dp clickable box wraps a 36.dp visual tile, so the touch target is
                    // larger than the drawn button. It is disabled while ota.value.busy, so the
                    // sheet cannot be dismissed from here in the middle of an update.
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .clickable(enabled = !ota.value.busy, role = Role.Button, onClick = dismiss),
                        contentAlignment = Alignment.Center,
                    ) {
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .background(Color.White.copy(alpha = 0.08f), RoundedCornerShape(8.dp)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(Icons.Default.Close, stringResource(R.string.action_close), Modifier.size(18.dp), Color.White)
                        }
                    }
                }

                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(Color.White.copy(alpha = 0.08f), RoundedCornerShape(8.dp))
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Icon precedence is pending first, so a pending state shows the spinner
                        // even if ready is also true. Not ready and not FAILED shows the gray
                        // guitar icon. The else branch covers ready (green check) and FAILED
                        // (orange error). Example: pending false, ready false, phase FAILED skips
                        // the first two branches and draws the orange Error icon.
                        if (state.pending) {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.Cyan, strokeWidth = 2.dp)
                        } else if (!state.ready && state.phase != ConnectionSheetState.Phase.FAILED) {
                            GuitarConnectionIcon(Modifier.size(24.dp), ConnectionGray)
                        } else {
                            Icon(
                                if (state.ready) Icons.Default.CheckCircle else Icons.Default.Error,
                                null,
                                Modifier.size(24.dp),
                                if (state.ready) ConnectionGreen else ConnectionOrange,
                            )
                        }
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // When on USB, the wired label wins over any BLE name. Otherwise the
                            // connected BLE name is used, falling back to the generic Bluetooth
                            // label when connectedName is null.
                            Text(
                                text = if (usbConnected.value) stringResource(R.string.connection_wired_name) else (connectedName.value ?: stringResource(R.string.connection_bluetooth_name)),
                                fontSize = 16.sp,
                                color = Color.White,
                                fontWeight = FontWeight.Bold,
                            )
                            // The colour uses the same ready, then FAILED, then neutral order as
                            // the icon above, but pending has no colour of its own.
                            Text(
                                text = connectionTitle(state, identity.value, statusText.value),
                                fontSize = 13.sp,
                                color = if (state.ready) ConnectionGreen else if (state.phase == ConnectionSheetState.Phase.FAILED) ConnectionOrange else Color.White.copy(alpha = 0.8f),
                                fontWeight = FontWeight.Medium,
                            )
                        }
                        // The disconnect button exists only on the Bluetooth route, and only while
                        // a link is up or being established or re-established.
                        if (!usbConnected.value && (bleConnected.value || connecting.value || reconnecting.value)) {
                            // isConnected is read before disconnect() so that scanning restarts
                            // only when a live connection was dropped. Cancelling an attempt that
                            // is still connecting or reconnecting does not start a scan.
                            TextButton(
                                onClick = {
                                    val wasConnected = viewModel.bleManager.isConnected.value
                                    viewModel.bleManager.disconnect()
                                    if (wasConnected) viewModel.bleManager.startScan()
                                },
                                enabled = !ota.value.busy,
                                contentPadding = PaddingValues(0.dp),
                            ) {
                                // The State itself is passed, not its value, so the label reads
                                // bleConnected on its own.
                                ConnectionButtonLabel(bleConnected)
                            }
                        }
                    }
                    Text(
                        text = stringResource(
                            when {
                                // The branches are checked top-down, so not connected overrides
                                // every other case. For example, connected with phase FAILED gives
                                // the issue detail, and connected, ready and unverified gives the
                                // compatible detail. The USB paused text appears only when USB is
                                // both paused and available.
                                !state.connected -> if (usbPaused.value && usbAvailable.value) R.string.connection_usb_paused else R.string.connection_automatic_check
                                state.phase == ConnectionSheetState.Phase.FAILED -> R.string.connection_issue_detail
                                state.ready -> if (identity.value.verified) R.string.connection_verified_detail else R.string.connection_compatible_detail
                                else -> R.string.connection_checking_detail
                            },
                        ),
                        fontSize = 12.sp,
                        color = ConnectionGray,
                    )
                    // The disclosure appears only when the state marks the identity as current and
                    // identity firmware is present. Tapping it flips expanded, which is held
                    // outside this class, so the open or closed choice outlives this instance.
                    if (state.currentIdentity && identity.value.firmware != null) {
                        ConnectionDisclosure(stringResource(R.string.connection_device_information), expanded.value) { expanded.value = !expanded.value }
                        if (expanded.value) {
                            // let binds the nullable firmware and mac to non-null locals. Each row
                            // is skipped independently if its value is null.
                            identity.value.firmware?.let {
                                ConnectionValueRow(stringResource(R.string.connection_hardware), it.hardwareName)
                                ConnectionValueRow(stringResource(R.string.connection_firmware), it.version)
                            }
                            identity.value.mac?.let {
                                // Wrapped in SelectionContainer so the MAC text can be selected
                                // and copied.
                                SelectionContainer { ConnectionMacRow(it) }
                            }
                            // The update entry needs a ready connection as well as expanded
                            // details. Tapping it only sets showsUpdate to true; nothing in this
                            // class sets it back to false.
                            if (state.ready) {
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable(enabled = !ota.value.busy, role = Role.Button) { showsUpdate.value = true }
                                        .padding(vertical = 8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Icon(Icons.Default.ArrowCircleDown, null, Modifier.size(20.dp), Color.White.copy(alpha = 0.75f))
                                    Spacer(Modifier.width(8.dp))
                                    Text(stringResource(R.string.firmware_update), modifier = Modifier.weight(1f), fontSize = 15.sp, color = Color.White.copy(alpha = 0.75f))
                                    Icon(Icons.Default.ChevronRight, null, Modifier.size(16.dp), ConnectionGray)
                                }
                            }
                        }
                    }

                    HorizontalDivider(color = Color.White.copy(alpha = 0.08f))

                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.connection_route), fontSize = 12.sp, color = ConnectionGray)
                        // selectableGroup marks the two route options as one single-choice group
                        // for accessibility.
                        Row(
                            modifier = Modifier
                                .weight(1f)
                                .background(Color.Black.copy(alpha = 0.22f), RoundedCornerShape(8.dp))
                                .padding(3.dp)
                                .selectableGroup(),
                            horizontalArrangement = Arrangement.spacedBy(3.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // USB is shown as selected only while connected over USB. It is
                            // enabled when USB is available or already connected, and no OTA is
                            // busy. The click calls useUSBTransport only when not already on USB,
                            // so tapping the selected option does nothing.
                            RouteOption(stringResource(R.string.connection_usb), Icons.Default.Cable, usbConnected.value, (usbAvailable.value || usbConnected.value) && !ota.value.busy) {
                                if (!usbConnected.value) viewModel.useUSBTransport()
                            }
                            // Bluetooth counts as selected whenever USB is not connected, so
                            // exactly one option is always marked selected. Switching back calls
                            // useBluetoothTransport only when USB is the current route.
                            RouteOption(stringResource(R.string.connection_bluetooth), Icons.Default.SettingsInputAntenna, !usbConnected.value, !ota.value.busy) {
                                if (usbConnected.value) viewModel.useBluetoothTransport()
                            }
                        }
                    }
                    // The paused note takes priority. Otherwise the live usbStatus text shows only
                    // while USB is available but not in use; with USB unavailable or already
                    // connected, no footnote is drawn.
                    if (usbPaused.value && usbAvailable.value) {
                        Text(stringResource(R.string.connection_usb_resumes), fontSize = 11.sp, color = ConnectionGray)
                    } else if (usbAvailable.value && !usbConnected.value) {
                        Text(usbStatus.value, fontSize = 11.sp, color = ConnectionGray)
                    }
                }

                // The scan button and show-all toggle are composed only when state.showsScan is
                // true. The same flag chooses the content of the list area below.
                if (state.showsScan) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color.Cyan.copy(alpha = 0.22f), RoundedCornerShape(8.dp))
                            .clickable(role = Role.Button) {
                                // One button both starts and stops scanning, deciding from the
                                // current scanning value. The icon and label follow the same flag.
                                if (scanning.value) viewModel.bleManager.stopScan() else viewModel.bleManager.startScan()
                            }
                            .padding(vertical = 13.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(if (scanning.value) Icons.Default.Stop else Icons.Default.Search, null, Modifier.size(18.dp), Color.White)
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = stringResource(if (scanning.value) R.string.connection_stop_scan else R.string.connection_scan),
                            fontSize = 15.sp,
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    // The whole row is toggleable with the Checkbox role, so tapping the label
                    // flips showAll too. The 30.dp minimum height keeps the touch target usable
                    // next to the 17.dp icon.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 30.dp)
                            .toggleable(value = showAll.value, role = Role.Checkbox, onValueChange = { showAll.value = it }),
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            if (showAll.value) Icons.Default.CheckBox else Icons.Default.CheckBoxOutlineBlank,
                            null,
                            Modifier.size(17.dp),
                            if (showAll.value) Color.Cyan else ConnectionGray,
                        )
                        Text(stringResource(R.string.connection_show_all), fontSize = 13.sp, color = if (showAll.value) Color.Cyan else ConnectionGray)
                    }
                }

                // When not compact, this column takes the leftover height and scrolls on its own.
                // When compact it gets neither modifier, because the outer column already scrolls
                // vertically, and a weighted or vertically scrolling child inside it would be
                // measured with unbounded height, which Compose does not allow.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(if (compact) Modifier else Modifier.weight(1f).verticalScroll(rememberScrollState())),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // There are three exclusive cases. Without scan controls, a route activity
                    // message is shown. With scan controls and an empty visibleDevices, an
                    // empty-state message is shown. Otherwise one row is drawn per visible device.
                    if (!state.showsScan) {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 36.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // The localized route name is passed as a format argument to whichever
                            // activity string is chosen below, such as the Bluetooth label when
                            // USB is not connected.
                            val route = stringResource(if (usbConnected.value) R.string.connection_usb else R.string.connection_bluetooth)
                            Icon(
                                if (usbConnected.value) Icons.Default.Cable else Icons.Default.SettingsInputAntenna,
                                null,
                                Modifier.size(34.dp),
                                if (state.ready) ConnectionGreen else ConnectionGray,
                            )
                            Text(
                                text = stringResource(
                                    when {
                                        state.ready -> R.string.connection_activity_ready
                                        state.phase == ConnectionSheetState.Phase.FAILED -> R.string.connection_activity_failed
                                        else -> R.string.connection_activity_pending
                                    },
                                    route,
                                ),
                                fontSize = 15.sp,
                                color = if (state.ready) ConnectionGreen else if (state.phase == ConnectionSheetState.Phase.FAILED) ConnectionOrange else Color.White,
                                fontWeight = FontWeight.SemiBold,
                                textAlign = TextAlign.Center,
                            )
                        }
                    } else if (visibleDevices.isEmpty()) {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 44.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            Icon(Icons.Default.SettingsInputAntenna, null, Modifier.size(34.dp), ConnectionGray)
                            // The first branch applies when filtering is on (showAll false) and
                            // devices is non-empty although visibleDevices is empty. It shows
                            // finding_guitar while scanning and no_guitar otherwise. For example,
                            // showAll false, three devices, none visible, not scanning gives
                            // no_guitar. In every other case a running scan shows statusText, and
                            // an idle state shows the scan prompt.
                            Text(
                                text = if (!showAll.value && devices.value.isNotEmpty()) stringResource(if (scanning.value) R.string.connection_finding_guitar else R.string.connection_no_guitar) else if (scanning.value) statusText.value else stringResource(R.string.connection_scan_prompt),
                                fontSize = 15.sp,
                                color = Color.White,
                                fontWeight = FontWeight.SemiBold,
                                textAlign = TextAlign.Center,
                            )
                            Text(bluetoothStateText.value, fontSize = 12.sp, color = ConnectionGray, fontWeight = FontWeight.Medium)
                        }
                    } else {
                        // Rows are emitted in list order with no key, so Compose matches them by
                        // position across recompositions. Tapping a row calls connect with that
                        // device's address. This click is not gated on ota.value.busy.
                        visibleDevices.forEach { device ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(Color.White.copy(alpha = 0.07f), RoundedCornerShape(8.dp))
                                    .clickable(role = Role.Button) { viewModel.bleManager.connect(device.address) }
                                    .padding(13.dp),
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Box(
                                    modifier = Modifier
                                        .size(34.dp)
                                        .background(Color.Cyan.copy(alpha = 0.12f), RoundedCornerShape(8.dp)),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    GuitarConnectionIcon(Modifier.size(22.dp), Color.Cyan)
                                }
                                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    Text(device.name, fontSize = 15.sp, color = Color.White, fontWeight = FontWeight.Bold)
                                    // The RSSI line is omitted for devices marked isFromSystem;
                                    // every other device shows its rssi through the formatted
                                    // string.
                                    if (!device.isFromSystem) {
                                        Text(stringResource(R.string.connection_rssi, device.rssi), fontSize = 12.sp, color = ConnectionGray, fontWeight = FontWeight.Medium)
                                    }
                                }
                                Icon(Icons.Default.ChevronRight, null, Modifier.size(18.dp), ConnectionGray)
                            }
                        }
                    }
                }
            }
        }
}
