/*
 * Returns the updater's cancelDownload as a function reference, remembered so it stays the same
 * object until updater changes.
 */
package com.dorrafen.guitar.ui.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dorrafen.guitar.ota.D15OTAUpdater

@Composable
internal fun CancelDownloadAction(updater: D15OTAUpdater): () -> Unit =
    remember(updater) { updater::cancelDownload }
