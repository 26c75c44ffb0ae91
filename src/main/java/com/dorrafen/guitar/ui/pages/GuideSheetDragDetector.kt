package com.dorrafen.guitar.ui.pages

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Vertical-drag gesture body: accumulate downward drag; dismiss past threshold, else snap back. */
internal suspend fun PointerInputScope.detectGuideSheetDrag(
    dismissThreshold: Float,
    onDismiss: () -> Unit,
    scope: CoroutineScope,
    dragOffset: MutableFloatState,
) {
    detectVerticalDragGestures(
        onDragEnd = {
            if (dragOffset.floatValue > dismissThreshold) {
                onDismiss()
            } else {
                // onDragEnd cannot suspend, so the spring runs in the caller's scope.
                scope.launch { snapBackGuideSheet(dragOffset) }
            }
        },
        // A drag taken away by another handler snaps back as well.
        onDragCancel = { scope.launch { snapBackGuideSheet(dragOffset) } },
        onVerticalDrag = { _, dragAmount ->
            if (dragAmount > 0f) {
                // Upward drags are ignored and the offset stays at least 0.
                dragOffset.floatValue = (dragOffset.floatValue + dragAmount).coerceAtLeast(0f)
            }
        },
    )
}
