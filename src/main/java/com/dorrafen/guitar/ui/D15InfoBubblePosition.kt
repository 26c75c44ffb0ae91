package com.dorrafen.guitar.ui

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Places the popup **below** the anchor, centered horizontally; if it doesn't fit, flips it **above**.
 * The result is kept inside the window, [margin] away from its edges where possible.
 */
class D15InfoBubblePosition(
    private val margin: Int,
    private val gap: Int
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // Floored at 0, so an oversized popup is pinned to the left edge.
        val maxX = (windowSize.width - popupContentSize.width - margin).coerceAtLeast(0)
        val anchorCenterX = anchorBounds.center.x
        val halfW = popupContentSize.width / 2
        // Keeps minX ≤ maxX: window 300, popup 290, margin 16 gives both 0.
        val minX = margin.coerceAtMost(maxX)
        val x = (anchorCenterX - halfW).coerceIn(minX, maxX)
        val maxY = (windowSize.height - popupContentSize.height - margin).coerceAtLeast(0)
        val below = anchorBounds.bottom + gap
        // Flips above only when below would pass maxY.
        val y = if (below > maxY) {
            anchorBounds.top - gap - popupContentSize.height
        } else {
            below
        }
        // The flipped position can go negative; this keeps it on screen.
        val yClamped = y.coerceIn(margin.coerceAtMost(maxY), maxY)
        return IntOffset(x, yClamped)
    }
}
