/*
 * Index-based key lambda for lazy lists: maps index to key(items[index]).
 */
package com.dorrafen.guitar.ui.pages

import com.dorrafen.guitar.chart.ChartDocument

class ChartDocumentItemKey(
    private val key: (ChartDocument) -> Any,
    private val items: List<ChartDocument>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
