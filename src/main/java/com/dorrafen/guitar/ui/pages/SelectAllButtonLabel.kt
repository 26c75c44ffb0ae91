/*
 * Label for the select-all toggle: it shows 取消全选 when the selection count equals the document
 * count, otherwise 全选.
 */
package com.dorrafen.guitar.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dorrafen.guitar.chart.ChartDocument

internal class SelectAllButtonLabel(
    private val documents: List<ChartDocument>,
    private val selectedIdsState: MutableState<Set<String>>
) {
    /**
     * Only sizes are compared, so an empty list with nothing selected gives 0 == 0 and shows 取消全选.
     */
    @Composable
    fun RowScope.invoke() {
        // 文字随选择状态切换
        Text(if (selectedIdsState.value.size == documents.size) "取消全选" else "全选")
    }
}
