/*
 * Double-tapping the help section sets the shared flag that shows protocol debugging. Single taps
 * do nothing.
 */
package com.dorrafen.guitar.ui.pages

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectHelpSectionTaps(
    showProtocolDebug: MutableState<Boolean>,
) {
    detectTapGestures(onDoubleTap = { showProtocolDebug.value = true })
}
