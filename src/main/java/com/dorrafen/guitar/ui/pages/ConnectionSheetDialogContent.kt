/*
 * Invokes the given content directly, adding no layout or styling.
 */
package com.dorrafen.guitar.ui.pages

import androidx.compose.runtime.Composable

@Composable
internal fun ConnectionSheetDialogContent(content: @Composable () -> Unit) {
    content()
}
