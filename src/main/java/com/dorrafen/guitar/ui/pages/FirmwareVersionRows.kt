/*
 * Shows the current firmware version, or a waiting message while identity has no firmware. A
 * second row shows an available version only when one is known and it differs from the installed
 * one.
 */
package com.dorrafen.guitar.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.dorrafen.guitar.R
import com.dorrafen.guitar.identity.D15IdentitySession
import com.dorrafen.guitar.ota.D15OTAUpdater
import com.dorrafen.guitar.ota.D15OTASession

@Composable
internal fun ColumnScope.FirmwareVersionRows(
    identity: State<D15IdentitySession.State>,
    download: State<D15OTAUpdater.Download>,
    state: State<D15OTASession.State>
) {
    ConnectionValueRow(
        stringResource(R.string.firmware_current_version),
        identity.value.firmware?.version
            ?: stringResource(R.string.firmware_waiting_connection)
    )
    // The download's available entry takes precedence, and the session state's version is used
    // only when that entry or its version is null.
    val availableVersion = download.value.available?.version ?: state.value.version
    // With no installed version known, any known available version is shown, since null never
    // equals a non-null string.
    if (availableVersion != null && availableVersion != identity.value.firmware?.version) {
        ConnectionValueRow(
            stringResource(R.string.firmware_available_version),
            availableVersion
        )
    }
}
