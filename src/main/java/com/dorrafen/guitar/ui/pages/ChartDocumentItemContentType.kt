/*
 * Turns a per-document content-type function into an index-based one by looking up items[index].
 */
package com.dorrafen.guitar.ui.pages

import com.dorrafen.guitar.chart.ChartDocument

class ChartDocumentItemContentType(
    private val contentType: (ChartDocument) -> Any?,
    private val items: List<ChartDocument>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
