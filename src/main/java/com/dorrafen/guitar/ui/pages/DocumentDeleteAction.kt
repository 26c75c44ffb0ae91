/*
 * Binds one document to the delete callback so a row can call it without arguments.
 */
package com.dorrafen.guitar.ui.pages

import com.dorrafen.guitar.chart.ChartDocument

internal class DocumentDeleteAction(
    private val onDelete: (ChartDocument) -> Unit,
    private val doc: ChartDocument
) : () -> Unit {
    /** 删除该行文档 */
    override fun invoke() {
        onDelete(doc)
    }
}
