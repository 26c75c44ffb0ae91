/*
 * Fills a dropdown menu with two import entries, images and PDF. Each item closes the menu by
 * clearing showImportMenu and then calls its own import callback.
 */
package com.dorrafen.guitar.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ImportMenuContent(
    /** 选择「导入图片」 */
    private val onImportImages: () -> Unit,
    /** 选择「导入PDF」 */
    private val onImportPDF: () -> Unit,
    private val showImportMenu: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.invoke() {
        // Because the menu is closed before the callback runs, the menu state is already reset
        // even if the callback throws.
        DropdownMenuItem(
            onClick = {
                showImportMenu.value = false
                onImportImages()
            },
            text = @Composable { Text("导入图片") },
            leadingIcon = @Composable { Icon(Icons.Default.Image, contentDescription = null) }
        )
        // Same order as the image entry. The leading icons have no contentDescription, so the text
        // alone labels each item.
        DropdownMenuItem(
            onClick = {
                showImportMenu.value = false
                onImportPDF()
            },
            text = @Composable { Text("导入PDF") },
            leadingIcon = @Composable { Icon(Icons.Default.PictureAsPdf, contentDescription = null) }
        )
    }
}
