/*
 * Identifies one chart page by file name and content kind.
 */
package com.dorrafen.guitar.chart

data class ChartPage(
    val id: String,
    val fileName: String,
    val kind: ChartPageKind,
)
