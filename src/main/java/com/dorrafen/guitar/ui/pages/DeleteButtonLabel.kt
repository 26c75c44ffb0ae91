/*
 * Label for the delete button showing 删除 with the number of selected items, so three selected ids
 * read 删除 (3). It re-reads selectedIdsState on each recomposition.
 */
package com.dorrafen.guitar.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DeleteButtonLabel(
    private val selectedIdsState: MutableState<Set<String>>
) {
    @Composable
    fun RowScope.invoke() {
        Text(
            "删除 (${selectedIdsState.value.size})",
            color = MaterialTheme.colorScheme.error // 警告色，提示删除操作
        )
    }
}
