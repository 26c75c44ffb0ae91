/*
 * Draws one row of a lazy chart-document list. It looks up the document by index and reads the
 * shared management flag and selected-id set to pick the row's mode and check state. It then
 * builds click and delete callbacks and hands everything to ChartDocumentRow.
 */
package com.dorrafen.guitar.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dorrafen.guitar.chart.ChartDocument

class ChartDocumentItemContent(
    private val items: List<ChartDocument>,
    private val onOpen: (ChartDocument) -> Unit,
    private val onDelete: (ChartDocument) -> Unit,
    private val isManagingState: MutableState<Boolean>,
    private val selectedIdsState: MutableState<Set<String>>
) {
    // items(list) 的条目内容，使用 LazyItemScope 接收器
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        val doc = items[index]
        // 传入是否在管理模式 + 自己被选中与否
        val isManaging = isManagingState.value
        // Reading both state values here makes the row recompose whenever management mode or the
        // selection changes.
        val checked = selectedIdsState.value.contains(doc.id)
        // 点击行的行为：管理模式下切换选中，否则打开文档
        val onClick = remember(doc, onOpen) {
            // The remember keys leave out the states because the action reads them only when
            // clicked.
            DocumentClickAction(doc, onOpen, isManagingState, selectedIdsState)
        }
        // 删除该行时的回调
        val onDeleteClick = remember(onDelete, doc) { DocumentDeleteAction(onDelete, doc) }
        // 委托给 ChartDocumentRow 渲染具体行内容
        ChartDocumentRow(
            doc = doc,
            isManaging = isManaging,
            checked = checked,
            onClick = onClick,
            onDelete = onDeleteClick
        )
    }
}
