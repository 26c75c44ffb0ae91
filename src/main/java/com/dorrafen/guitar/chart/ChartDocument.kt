/*
 * Holds a titled, timestamped chart made of an ordered page list.
 */
package com.dorrafen.guitar.chart

data class ChartDocument(
    val id: String,
    val title: String,
    val createdAt: Long,
    val pages: List<ChartPage>,
)
