/*
 * Row click handler: in management mode it toggles the document's id in the shared selection set,
 * otherwise it opens the document through onOpen.
 */
package com.dorrafen.guitar.ui.pages

import androidx.compose.runtime.MutableState
import com.dorrafen.guitar.chart.ChartDocument

internal class DocumentClickAction(
    private val doc: ChartDocument,
    private val onOpen: (ChartDocument) -> Unit,
    private val isManagingState: MutableState<Boolean>,
    private val selectedIdsState: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        // The mode is read at click time, so a remembered instance still follows later mode
        // switches.
        if (isManagingState.value) {
            // 管理模式：点击行 → 条目 checked 取反（未选中→选中，已选中→取消）
            selectedIdsState.value =
                if (selectedIdsState.value.contains(doc.id))
                    selectedIdsState.value - doc.id
                else
                    selectedIdsState.value + doc.id
        } else {
            // 浏览模式：点击行 → 打开并查看该文档
            onOpen(doc)
        }
    }
}
