/*
 * Shows a small tappable info icon that opens a floating bubble holding caller-supplied content.
 * Tapping the icon flips a remembered expanded flag. While the flag is set, a focusable Popup is
 * composed and placed by a position provider built from pixel margin and gap values. The popup
 * closes by clearing the same flag. The bubble's size is clamped against the screen size, and its
 * content scrolls vertically once it reaches the height limit.
 */
package com.dorrafen.guitar.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

@Composable
fun D15InfoBubble(title: String, content: @Composable ColumnScope.() -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    // Keyed on density, so the 12dp margin and 6dp gap are converted to pixels again only when the
    // density changes.
    val popupPositionProvider = remember(density) {
        val marginPx = with(density) { 12.dp.roundToPx() }
        val gapPx = with(density) { 6.dp.roundToPx() }
        D15InfoBubblePosition(marginPx, gapPx)
    }
    // The cap is applied first and the floor second, so the floor wins on narrow screens. A 360dp
    // screen gives 328, capped to 300. A 140dp screen gives 108, raised to 120.
    val bubbleMaxWidth = (configuration.screenWidthDp - 32).coerceAtMost(300).coerceAtLeast(120).dp
    // An 800dp screen gives 720, capped to 480. A 150dp screen gives 70, raised to 96.
    val bubbleMaxHeight = (configuration.screenHeightDp - 80).coerceAtMost(480).coerceAtLeast(96).dp

    // The outer box sets the touch-target size and is the parent layout the Popup is positioned
    // against.
    Box(Modifier.size(D15Ui.iconActionTouch), contentAlignment = Alignment.CenterStart) {
        Box(
            Modifier
                .fillMaxSize()
                .clickable(role = Role.Button) { expanded = !expanded },
            contentAlignment = Alignment.CenterStart,
        ) {
            Icon(
                Icons.Default.Info,
                contentDescription = "${title}说明",
                modifier = Modifier
                    .padding(start = 6.dp)
                    .size(16.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The Popup is in the composition only while expanded, so closing it removes it entirely.
        if (expanded) {
            // focusable lets back presses reach the popup. onDismissRequest clears the flag so
            // back and outside clicks close it.
            Popup(
                popupPositionProvider = popupPositionProvider,
                onDismissRequest = { expanded = false },
                properties = PopupProperties(
                    focusable = true,
                    dismissOnBackPress = true,
                    dismissOnClickOutside = true,
                ),
            ) {
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = Color(0xFF1C2530),
                    contentColor = Color(0xFFEFF4F8),
                    shadowElevation = 8.dp,
                    border = BorderStroke(1.dp, Color.White.copy(alpha = 0.15f)),
                ) {
                    // The size limits come before verticalScroll, which bounds the scroll
                    // viewport. Padding comes after it, so the padding scrolls with the content.
                    Column(
                        Modifier
                            .widthIn(max = bubbleMaxWidth)
                            .heightIn(max = bubbleMaxHeight)
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        content = content,
                    )
                }
            }
        }
    }
}
