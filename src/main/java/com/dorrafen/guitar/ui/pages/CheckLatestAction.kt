/*
 * Remembers the updater's checkLatest as a function reference, recreated only when updater
 * changes.
 */
package com.dorrafen.guitar.ui.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dorrafen.guitar.ota.D15OTAUpdater

@Composable
internal fun CheckLatestAction(updater: D15OTAUpdater): () -> Unit =
    remember(updater) { updater::checkLatest }
