@file:JvmName("D15LibraryCatalogKt")

package com.dorrafen.guitar.song

fun displayedLibraryRows(
    all: List<D15LibraryRow>,
    index: SongLibraryTextIndex?,
    query: String,
    scope: SongLibraryScope,
    offlineOnly: Boolean,
    page: List<D15CloudSong>,
    pageQuery: String,
    favorites: Set<String>,
    recent: Map<String, Long>,
    managing: Boolean = false,
): List<D15LibraryRow> {
    val text = query.trim()
    val serverRows = page.map { it.libraryKey }.toSet()
    // The server page applies only when online, non-empty and fetched for this same trimmed query.
    val serverCurrent = !offlineOnly && page.isNotEmpty() && pageQuery == text
    // Rows the server returned for this query were matched there, so they skip local text
    // matching.
    val indexedAll = if (scope == SongLibraryScope.ALL && !offlineOnly && pageQuery == text) serverRows else emptySet()
    val compactQuery = SongLibraryTextIndex.compact(text)
    return all.filter { row ->
        when (scope) {
            // With a current page, show its rows plus playable rows with no cloud song, or any
            // playable row while searching.
            SongLibraryScope.ALL -> if (serverCurrent) serverRows.contains(row.key) || (row.playable && (row.cloud == null || text.isNotEmpty())) else row.playable
            SongLibraryScope.FAVORITES -> favorites.contains(row.key)
            SongLibraryScope.RECENT -> recent.containsKey(row.key)
        } && (!offlineOnly || (row.playable && !row.bundled)) &&
            (!managing || scope != SongLibraryScope.ALL || (row.playable && !row.bundled)) &&
            (text.isEmpty() || indexedAll.contains(row.key) || index?.rank(row.item, text) != null || rawMatch(compactQuery, row))
    }.sortedWith { left, right ->
        val primary = when (scope) {
            SongLibraryScope.ALL -> if (left.personal != right.personal) if (left.personal) -1 else 1 else 0
            // Newest first; rows with no timestamp count as 0 and go last.
            SongLibraryScope.RECENT -> compareValues(recent[right.key] ?: 0L, recent[left.key] ?: 0L)
            SongLibraryScope.FAVORITES -> 0
        }
        // Ties fall to sort key, then title, then key, so the order is total.
        if (primary != 0) primary else compareValues(sortKey(index, left), sortKey(index, right)).ifZero { compareValues(left.cloud?.title ?: left.item.title, right.cloud?.title ?: right.item.title).ifZero { left.key.compareTo(right.key) } }
    }
}

private fun rawMatch(compactQuery: String, row: D15LibraryRow): Boolean =
    listOf(row.item.title, row.item.artist ?: "", row.item.subtitle).any { SongLibraryTextIndex.compact(it).contains(compactQuery) }

private fun sortKey(index: SongLibraryTextIndex?, row: D15LibraryRow): String = row.cloud?.sortKey ?: index?.sortKey(row.item.title) ?: SongLibraryTextIndex.compact(row.item.title)
private fun Int.ifZero(next: () -> Int): Int = if (this == 0) next() else this
