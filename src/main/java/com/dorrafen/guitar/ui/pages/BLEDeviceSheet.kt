/*
 * Builds the bottom-sheet dialog where the user picks and inspects the guitar's connection over
 * Bluetooth LE or USB MIDI. BLEDeviceSheet collects state from the view model's BLE manager, USB
 * MIDI manager, identity session and OTA updater. It folds the connection flags into a
 * ConnectionSheetState and hands everything to BLEDeviceSheetContent inside ConnectionSheetDialog.
 * A BLE scan starts on entry only when nothing is connected or pending, and it is stopped when the
 * sheet leaves composition. Dismissal is ignored while an OTA session is busy. The smaller
 * composables are shared building blocks for rows, titles and icons inside the sheet.
 */
package com.dorrafen.guitar.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat

import com.dorrafen.guitar.R
import com.dorrafen.guitar.identity.D15IdentitySession
import com.dorrafen.guitar.ui.AppViewModel

/**
 * ConnectionBackground colours both the sheet surface and the dialog window's navigation bar, so
 * the two blend into one dark area.
 */
val ConnectionBackground = Color(0xFF0F0F0F)
val ConnectionGray = Color(0xFF8E8E93)
internal val ConnectionGreen = Color(0xFF34C759)
internal val ConnectionOrange = Color(0xFFFF9500)

/**
 * Owns the sheet's local UI flags and side effects, while BLEDeviceSheetContent renders the body
 * from the states and callbacks passed in.
 */
@Composable
fun BLEDeviceSheet(
    viewModel: AppViewModel,
    onDismiss: () -> Unit
) {
    // Most of these are passed down as State objects rather than values, so the content reads them
    // itself and recomposes when they change.
    val devices = viewModel.bleManager.devices.collectAsState()
    val isScanning = viewModel.bleManager.isScanning.collectAsState()
    val isConnecting = viewModel.bleManager.isConnecting.collectAsState()
    val isReconnectingPreviousDevice = viewModel.bleManager.isReconnectingPreviousDevice.collectAsState()
    val connectedDeviceName = viewModel.bleManager.connectedDeviceName.collectAsState()
    val isBLEConnected = viewModel.bleManager.isConnected.collectAsState()
    val bleConnectionStatusText = viewModel.bleManager.connectionStatusText.collectAsState()
    val bluetoothStateText = viewModel.bleManager.bluetoothStateText.collectAsState()
    val isUSBConnected = viewModel.usbMIDIManager.isConnected.collectAsState()
    val hasAvailableUSBDevice = viewModel.usbMIDIManager.hasAvailableDevice.collectAsState()
    val temporarilyUsingBluetooth = viewModel.usbMIDIManager.temporarilyUsingBluetooth.collectAsState()
    val usbConnectionStatusText = viewModel.usbMIDIManager.connectionStatusText.collectAsState()
    val identityState = viewModel.identity.state.collectAsState()
    val otaState = viewModel.otaUpdater.session.state.collectAsState()

    // Saved across configuration changes, so the device-filter choice survives a rotation while
    // the sheet is open.
    val showAll = rememberSaveable { mutableStateOf(false) }
    // Keyed on the transport, so the device information collapses again whenever the active
    // transport changes, not only on a fresh sheet.
    val showDeviceInformation = rememberSaveable(identityState.value.transport) { mutableStateOf(false) }
    val showFirmwareSettings = rememberSaveable { mutableStateOf(false) }
    // Recomputed on every recomposition from the current flag values, so it always reflects the
    // latest BLE, USB and identity state.
    val availability = ConnectionSheetState.from(
        usbConnected = isUSBConnected.value,
        bleConnected = isBLEConnected.value,
        bleConnecting = isConnecting.value,
        bleReconnecting = isReconnectingPreviousDevice.value,
        identity = identityState.value
    )
    // Only names that pass shouldShowBLEDevice for the current showAll flag are kept; the
    // unfiltered list is still passed separately as devices.
    val visibleDevices = devices.value.filter { device ->
        shouldShowBLEDevice(device.name, showAll.value)
    }
    // The same lambda goes to the dialog and to the content, so back presses, scrim taps and
    // in-sheet close actions are all ignored while a firmware update is busy.
    val dismiss = { if (!otaState.value.busy) onDismiss() }

    // Runs once per entry into composition and reads availability as it was then, so a later
    // disconnect while the sheet stays open does not restart a scan from here.
    LaunchedEffect(Unit) {
        viewModel.usbMIDIManager.refreshDevices()
        if (!availability.connected && !availability.pending) viewModel.bleManager.startScan()
    }

    // Stops scanning when the sheet leaves composition, whether this effect started the scan or
    // something in the body did, unless a connect or reconnect is underway.
    DisposableEffect(Unit) { StopScanOnDispose(viewModel) }

    ConnectionSheetDialog(onDismiss = dismiss) {
        BLEDeviceSheetContent(
            state = availability,
            scanning = isScanning,
            viewModel = viewModel,
            showAll = showAll,
            dismiss = dismiss,
            usbConnected = isUSBConnected,
            bluetoothStateText = bluetoothStateText,
            ota = otaState,
            expanded = showDeviceInformation,
            showsUpdate = showFirmwareSettings,
            connectedName = connectedDeviceName,
            identity = identityState,
            statusText = bleConnectionStatusText,
            bleConnected = isBLEConnected,
            connecting = isConnecting,
            reconnecting = isReconnectingPreviousDevice,
            usbPaused = temporarilyUsingBluetooth,
            usbAvailable = hasAvailableUSBDevice,
            usbStatus = usbConnectionStatusText,
            visibleDevices = visibleDevices,
            devices = devices
        )
    }

    // The firmware settings open as a separate dialog layered above the sheet; the content sets
    // this flag through showsUpdate, and closing the settings resets it.
    if (showFirmwareSettings.value) {
        FirmwareUpdateSettings(viewModel = viewModel, onDismiss = { showFirmwareSettings.value = false })
    }
}

/**
 * Composable only because it reads string resources. DISCONNECTED uses the title the caller
 * supplies. FAILED shows the upgrade-required title only when firmware info is known and supports
 * neither legacy nor identity; with firmware null it falls back to the generic issue title.
 */
@Composable
internal fun connectionTitle(
    state: ConnectionSheetState,
    identityState: D15IdentitySession.State,
    connectingTitle: String
): String = when (state.phase) {
    ConnectionSheetState.Phase.DISCONNECTED -> connectingTitle
    ConnectionSheetState.Phase.CONNECTING -> stringResource(R.string.connection_preparing)
    ConnectionSheetState.Phase.CHECKING_FIRMWARE -> stringResource(R.string.connection_checking_firmware)
    ConnectionSheetState.Phase.CHECKING_IDENTITY -> stringResource(R.string.connection_checking_identity)
    ConnectionSheetState.Phase.VERIFIED -> stringResource(R.string.connection_verified)
    ConnectionSheetState.Phase.COMPATIBLE -> stringResource(R.string.connection_compatible)
    ConnectionSheetState.Phase.FAILED -> {
        val firmware = identityState.firmware
        stringResource(
            if (firmware != null && !firmware.legacySupported && !firmware.identitySupported) R.string.connection_upgrade_required else R.string.connection_issue_title
        )
    }
}

/**
 * As a RowScope extension, weight(1f) splits the row evenly, so three options each take a third.
 * The selectable radio role lets accessibility services announce the selection state.
 */
@Composable
internal fun RowScope.RouteOption(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) = Row(
    modifier = Modifier
        .weight(1f)
        .background(if (selected) Color.White.copy(alpha = 0.13f) else Color.Transparent, RoundedCornerShape(6.dp))
        .selectable(selected = selected, enabled = enabled, role = Role.RadioButton, onClick = onClick)
        .padding(vertical = 7.dp),
    horizontalArrangement = Arrangement.Center,
    verticalAlignment = Alignment.CenterVertically
) {
    // Order matters: a disabled option is dimmed to 0.25 even when it is selected, because the
    // enabled check comes first.
    val color = Color.White.copy(
        alpha = when {
            !enabled -> 0.25f
            selected -> 0.95f
            else -> 0.55f
        }
    )
    Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(14.dp), tint = color)
    Spacer(Modifier.width(4.dp))
    Text(label, color = color, fontSize = 12.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
}

@Composable
fun ConnectionValueRow(title: String, value: String, monospace: Boolean = false) {
    // The title takes all remaining width through weight, so the value keeps its natural width and
    // long titles wrap instead. Monospace values also drop to 12sp.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Text(title, modifier = Modifier.weight(1f), color = Color.White.copy(0.75f), fontSize = 15.sp)
        Text(value, color = Color.White.copy(0.75f), fontSize = if (monospace) 12.sp else 15.sp, fontFamily = if (monospace) FontFamily.Monospace else FontFamily.Default)
    }
}

@Composable
fun ConnectionDisclosure(title: String, expanded: Boolean, onClick: () -> Unit) {
    // clickable comes before padding, so the 4dp vertical padding is part of the tappable area.
    val modifier = Modifier
        .fillMaxWidth()
        .clickable(role = Role.Button, onClick = onClick)
        .padding(vertical = 4.dp)
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Text(title, modifier = Modifier.weight(1f), color = ConnectionGray, fontSize = 15.sp)
        // Points down when expanded and right when collapsed.
        Icon(if (expanded) Icons.Filled.KeyboardArrowDown else Icons.Filled.ChevronRight, null, Modifier.size(18.dp), ConnectionGray)
    }
}

@Composable
fun ConnectionSheetDialog(
    onDismiss: () -> Unit,
    content: @Composable () -> Unit
) {
    // usePlatformDefaultWidth = false lets the dialog span the full screen width.
    // decorFitsSystemWindows = false lets it draw under the system bars, which is why the scrim
    // adds safe-drawing insets below.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        val view = LocalView.current
        // Runs after every successful composition. It paints the navigation bar in the sheet
        // colour and asks for light bar icons on the dark background. If the view's parent is not
        // a DialogWindowProvider, nothing is changed.
        SideEffect {
            (view.parent as? DialogWindowProvider)?.window?.let { window ->
                window.navigationBarColor = ConnectionBackground.toArgb()
                WindowCompat.getInsetsController(window, view).apply {
                    isAppearanceLightNavigationBars = false
                    isAppearanceLightStatusBars = false
                }
            }
        }
        val interactionSource = remember { MutableInteractionSource() }
        // The scrim covers the full window and dismisses on tap without a ripple. The insets
        // padding comes after clickable, so taps in the system-bar areas still dismiss while the
        // sheet stays inside the safe area.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.5f))
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onDismiss
                )
                .windowInsetsPadding(WindowInsets.safeDrawing),
            contentAlignment = Alignment.BottomCenter
        ) {
            // A separate interaction source with no indication gives the sheet's tap-swallowing
            // clickable no visual feedback.
            val surfaceInteraction = remember { MutableInteractionSource() }
            // Width is capped at 640dp and centred at the bottom by the parent Box. The height is
            // 96% of the padded area, leaving a strip of scrim visible above the sheet.
            Surface(
                // Swallows taps on the sheet so they don't reach the dismissing scrim.
                modifier = Modifier
                    .widthIn(max = 640.dp)
                    .fillMaxWidth()
                    .fillMaxHeight(0.96f)
                    .clickable(interactionSource = surfaceInteraction, indication = null) {},
                shape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp),
                color = ConnectionBackground,
                tonalElevation = 0.dp
            ) {
                ConnectionSheetDialogContent(content)
            }
        }
    }
}

/**
 * The icon is decorative, with a null content description, so accessibility services skip it;
 * callers supply its size through modifier and its colour through tint.
 */
@Composable
fun GuitarConnectionIcon(modifier: Modifier, tint: Color) {
    Icon(
        painter = painterResource(R.drawable.ic_connection_guitar),
        contentDescription = null,
        modifier = modifier,
        tint = tint
    )
}
