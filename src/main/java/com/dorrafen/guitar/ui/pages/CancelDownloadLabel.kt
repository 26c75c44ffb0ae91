/*
 * Picks the cancel label for a row from the download phase: the check-cancel wording while the
 * phase is CHECK, and the download-cancel wording for every other phase.
 */
package com.dorrafen.guitar.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.dorrafen.guitar.R
import com.dorrafen.guitar.ota.D15OTAUpdater

@Composable
internal fun RowScope.CancelDownloadLabel(download: State<D15OTAUpdater.Download>) {
    val cancelTextRes =
        if (download.value.phase == D15OTAUpdater.Phase.CHECK) {
            R.string.firmware_cancel_check
        } else {
            R.string.firmware_cancel_download
        }
    Text(stringResource(cancelTextRes))
}
