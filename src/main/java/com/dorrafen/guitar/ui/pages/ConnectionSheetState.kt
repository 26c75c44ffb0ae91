package com.dorrafen.guitar.ui.pages

import com.dorrafen.guitar.identity.D15IdentitySession

/**
 * The connection sheet's reading of the links and the identity check. USB wins over BLE, as in
 * AppViewModel's transport choice, and the identity state counts only while it belongs to that
 * live transport.
 */
internal data class ConnectionSheetState(
    val phase: Phase,
    val connected: Boolean,
    val currentIdentity: Boolean,
) {
    enum class Phase { DISCONNECTED, CONNECTING, CHECKING_FIRMWARE, CHECKING_IDENTITY, VERIFIED, COMPATIBLE, FAILED }

    val pending: Boolean
        get() = phase == Phase.CONNECTING || phase == Phase.CHECKING_FIRMWARE || phase == Phase.CHECKING_IDENTITY
    val ready: Boolean
        get() = phase == Phase.VERIFIED || phase == Phase.COMPATIBLE
    /** Scanning is offered only with no link up and none on its way. */
    val showsScan: Boolean
        get() = !connected && !pending

    companion object {
        fun from(
            usbConnected: Boolean,
            bleConnected: Boolean,
            bleConnecting: Boolean,
            bleReconnecting: Boolean,
            identity: D15IdentitySession.State,
        ): ConnectionSheetState {
            val transport = if (usbConnected) "USB" else if (bleConnected) "BLE" else null
            val current = transport != null && identity.transport == transport
            val phase = when {
                transport == null -> if (bleConnecting || bleReconnecting) Phase.CONNECTING else Phase.DISCONNECTED
                !current -> Phase.CONNECTING
                identity.allowed -> if (identity.verified) Phase.VERIFIED else Phase.COMPATIBLE
                !identity.checking -> Phase.FAILED
                // A BLE link is still connecting until its MIDI side is ready.
                transport == "BLE" && bleConnecting -> Phase.CONNECTING
                identity.firmware == null -> Phase.CHECKING_FIRMWARE
                else -> Phase.CHECKING_IDENTITY
            }
            return ConnectionSheetState(phase, transport != null, current)
        }
    }
}
