/*
 * Indexes list positions by chart id and by content hash so an import can find the entry it
 * matches. Callers must report every replace and append so stored positions stay current. For a
 * shared key, the item registered last wins.
 */
package com.dorrafen.guitar.song

internal class SongImportIndex(items: List<SongListItem>) {
    private val indexByChartId = mutableMapOf<String, Int>()
    private val indexByHash = mutableMapOf<String, Int>()

    init {
        items.forEachIndexed(::register)
    }

    fun find(chartId: String?, contentHash: String): Int? {
        // A known non-blank chart id wins; a blank, null or unknown id falls back to the hash
        // lookup.
        chartId?.takeIf(String::isNotBlank)?.let { value ->
            indexByChartId[value]?.let { return it }
        }
        return indexByHash[contentHash]
    }

    fun replace(index: Int, previous: SongListItem, replacement: SongListItem) {
        unregister(index, previous)
        register(index, replacement)
    }

    fun append(index: Int, item: SongListItem) {
        register(index, item)
    }

    private fun register(index: Int, item: SongListItem) {
        item.chartId?.takeIf(String::isNotBlank)?.let { indexByChartId[it] = index }
        item.contentHash?.takeIf(String::isNotBlank)?.let { indexByHash[it] = index }
    }

    /**
     * Drops a key only while it still maps to this index, because a later item with the same key
     * may have taken it over in register.
     */
    private fun unregister(index: Int, item: SongListItem) {
        item.chartId?.let { value ->
            if (indexByChartId[value] == index) indexByChartId.remove(value)
        }
        item.contentHash?.let { value ->
            if (indexByHash[value] == index) indexByHash.remove(value)
        }
    }
}
