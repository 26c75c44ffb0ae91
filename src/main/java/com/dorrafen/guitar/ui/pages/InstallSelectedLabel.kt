/*
 * Fills a row with the install-selected string resource, formatted with the given version string.
 */
package com.dorrafen.guitar.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dorrafen.guitar.R

@Composable
internal fun RowScope.InstallSelectedLabel(available: String) {
    Text(stringResource(R.string.firmware_install_selected, available))
}
