/*
 * No-argument callback that starts the updater's download and install whenever invoked.
 */
package com.dorrafen.guitar.ui.pages

import com.dorrafen.guitar.ota.D15OTAUpdater

internal class DownloadAndInstallAction(private val updater: D15OTAUpdater) : () -> Unit {
    override fun invoke() { updater.downloadAndInstall() }
}
