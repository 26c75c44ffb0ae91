/*
 * Renders a compact one-line label for a zero-based volume index, in bold when that entry is
 * marked current.
 */
package com.dorrafen.guitar.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

private class VolumeIndexLabel(
    private val index: Int,
    private val current: Boolean,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = (index + 1).toString(),
            fontSize = 12.sp,
            fontWeight = if (current) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
        )
    }
}
