/*
 * Renders firmware button text in a Row, choosing among four strings by the baseline flag and
 * whether an update is downloaded, each formatted with available.
 */
package com.dorrafen.guitar.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.dorrafen.guitar.R
import com.dorrafen.guitar.ota.D15OTAUpdater

internal class DownloadButtonLabel(
    private val updater: D15OTAUpdater,
    private val available: String,
    private val download: State<D15OTAUpdater.Download>
) {
    @Composable
    fun RowScope.invoke() {
        Text(stringResource(
            when {
                // The baseline flag is tested first, so a downloaded update there still gets a
                // return label rather than the install retry one.
                download.value.testingBaseline -> if (updater.hasDownloadedUpdate) R.string.firmware_retry_return else R.string.firmware_download_return
                updater.hasDownloadedUpdate -> R.string.firmware_retry_install
                else -> R.string.firmware_download_install
            },
            available
        ))
    }
}
