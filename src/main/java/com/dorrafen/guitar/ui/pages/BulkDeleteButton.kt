/*
 * Renders a red 删除 text button for a bulk delete. On click it passes the current selected-id set
 * to onDeleteMany, then clears the selection, leaves management mode and hides the bulk-delete
 * dialog, all held in state shared with the page.
 */
package com.dorrafen.guitar.ui.pages

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class BulkDeleteButton(
    /** 用户确认「删除」后的回调，传入所有选中条目的 id 集合 */
    private val onDeleteMany: (Set<String>) -> Unit,
    private val selectedIdsState: MutableState<Set<String>>,
    private val isManagingState: MutableState<Boolean>,
    private val showBulkDeleteState: MutableState<Boolean>
) {
    @Composable
    fun invoke() {
        // The set is handed over before the state is reset, and assigning emptySet replaces the
        // value rather than emptying the set already passed.
        TextButton(onClick = {
            // 参数: 传出所有选中 id
            onDeleteMany(selectedIdsState.value)
            // 清空已选状态，退出管理模式
            selectedIdsState.value = emptySet()
            isManagingState.value = false
            showBulkDeleteState.value = false
        }) {
            Text("删除", color = MaterialTheme.colorScheme.error)
        }
    }
}
