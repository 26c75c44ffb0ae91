package com.dorrafen.guitar.ui.pages

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.MutableFloatState

/** Spring a downward-dragged Guide card back to offset 0 when the gesture does not dismiss it. */
internal suspend fun snapBackGuideSheet(dragOffset: MutableFloatState) {
    // Starts from the current offset and writes every frame back into dragOffset.
    Animatable(dragOffset.floatValue).animateTo(0f) { dragOffset.floatValue = value }
}
