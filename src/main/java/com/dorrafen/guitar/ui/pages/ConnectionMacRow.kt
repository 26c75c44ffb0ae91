/*
 * Shows the MAC value under its localized label, in monospace so the characters align.
 */
package com.dorrafen.guitar.ui.pages

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dorrafen.guitar.R

@Composable
internal fun ConnectionMacRow(value: String) {
    ConnectionValueRow(stringResource(R.string.connection_mac), value, monospace = true)
}
