/*
 * Hosts the connection sheet body in a full-size BoxWithConstraints and forwards every state
 * holder unchanged to BLEDeviceSheetBoxContent. This lets the inner content read the available
 * width and height through the constraints scope.
 */
package com.dorrafen.guitar.ui.pages

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.dorrafen.guitar.ble.BLEDevice
import com.dorrafen.guitar.identity.D15IdentitySession
import com.dorrafen.guitar.ota.D15OTASession
import com.dorrafen.guitar.ui.AppViewModel

/**
 * Observed data from scanning, connections, OTA and identity arrives as read-only State, while
 * flags the sheet toggles itself, such as showAll, expanded and showsUpdate, arrive as
 * MutableState. visibleDevices is a plain list, separate from the observable devices list.
 */
@Composable
internal fun BLEDeviceSheetContent(
    state: ConnectionSheetState,
    scanning: State<Boolean>,
    viewModel: AppViewModel,
    showAll: MutableState<Boolean>,
    dismiss: () -> Unit,
    usbConnected: State<Boolean>,
    bluetoothStateText: State<String>,
    ota: State<D15OTASession.State>,
    expanded: MutableState<Boolean>,
    showsUpdate: MutableState<Boolean>,
    connectedName: State<String?>,
    identity: State<D15IdentitySession.State>,
    statusText: State<String>,
    bleConnected: State<Boolean>,
    connecting: State<Boolean>,
    reconnecting: State<Boolean>,
    usbPaused: State<Boolean>,
    usbAvailable: State<Boolean>,
    usbStatus: State<String>,
    visibleDevices: List<BLEDevice>,
    devices: State<List<BLEDevice>>,
) {
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // BLEDeviceSheetBoxContent returns a function of the box scope, so it is invoked at once
        // with this to render inside the constraints.
        BLEDeviceSheetBoxContent(
            state = state, scanning = scanning, viewModel = viewModel, showAll = showAll, dismiss = dismiss,
            usbConnected = usbConnected, bluetoothStateText = bluetoothStateText, ota = ota,
            expanded = expanded, showsUpdate = showsUpdate, connectedName = connectedName,
            identity = identity, statusText = statusText, bleConnected = bleConnected,
            connecting = connecting, reconnecting = reconnecting, usbPaused = usbPaused,
            usbAvailable = usbAvailable, usbStatus = usbStatus, visibleDevices = visibleDevices, devices = devices,
        )(this)
    }
}
