/*
 * Draws a 19dp star icon whose glyph, accessibility label and tint all come from one favorite flag
 * fixed at construction. Calling the instance like a function emits the icon into the current
 * composition.
 */
package com.dorrafen.guitar.ui.pages

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class FavoriteIconContent(private val isFavorite: Boolean) {
    @Composable
    operator fun invoke() {
        val icon = if (isFavorite) Icons.Filled.Star else Icons.Outlined.StarBorder
        val description = if (isFavorite) "取消收藏" else "收藏"
        // The favorite tint is a fixed opaque ARGB color that ignores the theme, while the
        // unselected star uses the theme's onSurfaceVariant so it follows the current color
        // scheme.
        val tint = if (isFavorite) Color(0xFFFFC107) else MaterialTheme.colorScheme.onSurfaceVariant
        Icon(
            icon,
            contentDescription = description,
            modifier = Modifier.size(19.dp),
            tint = tint,
        )
    }
}
