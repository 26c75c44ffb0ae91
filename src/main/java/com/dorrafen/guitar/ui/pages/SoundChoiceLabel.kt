/*
 * Shows a sound option's label in the surface text colour, bold only when its key exactly equals
 * the selected key (case-sensitive string comparison) and normal weight otherwise.
 */
package com.dorrafen.guitar.ui.pages

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class SoundChoiceLabel(
    private val label: String,
    private val key: String,
    private val selected: String,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = if (key == selected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}
