/*
 * Keeps cloud song metadata keyed by chart id, plus the sha256 and revision recorded when each
 * chart was downloaded, and round-trips both through JSON. rows merges that metadata with local
 * list items by library key into D15LibraryRow values, flagging rows whose recorded download no
 * longer matches the current cloud version. displayedLibraryRows then filters those rows by scope,
 * offline and managing modes and the search query, and sorts them. A server result page counts
 * only when it was fetched for the same trimmed query.
 */
package com.dorrafen.guitar.song

import org.json.JSONArray
import org.json.JSONObject

class D15LibraryCatalog {
    val metadata = linkedMapOf<String, D15CloudSong>()
    private val versions = linkedMapOf<String, Pair<String, Int>>()

    /**
     * Returns true only if at least one song was new or unequal to the stored entry, so callers
     * can skip saving unchanged data; a later song with the same chartId replaces an earlier one.
     */
    fun remember(songs: List<D15CloudSong>): Boolean {
        var changed = false
        songs.forEach { song ->
            if (metadata[song.chartId] != song) { metadata[song.chartId] = song; changed = true }
        }
        return changed
    }

    /**
     * Stores the metadata before the version mark so rows can compare the mark with that song's
     * current pair.
     */
    fun downloaded(song: D15CloudSong) { remember(listOf(song)); versions[song.chartId] = song.sha256 to song.revision }
    fun removed(id: String) { versions.remove(id) }

    fun rows(local: List<SongListItem>): List<D15LibraryRow> {
        // Sorting by id first means that, when two local items share a libraryKey, associateBy
        // keeps the one with the greatest id; local keys come first in the result, then cloud-only
        // keys.
        val remoteByKey = local.sortedBy { it.id }.associateBy { it.libraryKey }
        val metaByKey = metadata.values.associateBy { it.libraryKey }
        return (remoteByKey.keys + metaByKey.keys).map { key ->
            val item = remoteByKey[key]
            // A row backed by a local file carries no cloud song.
            val song = if (item?.fileName != null) null else metaByKey[key]
            val downloaded = song?.let { versions[it.chartId] }
            // The last flag is true only for a present local item whose recorded download differs
            // from the cloud song's current pair, e.g. a recorded (h, 2) against a current (h, 3).
            D15LibraryRow(key, song, item, item != null && song != null && downloaded != null && downloaded != (song.sha256 to song.revision))
        }
    }

    fun json(): JSONObject {
        val songs = JSONArray(metadata.values.map { it.json() })
        val marks = JSONObject().also { json ->
            versions.forEach { (id, value) -> json.put(id, JSONObject().put("sha256", value.first).put("revision", value.second)) }
        }
        return JSONObject().put("songs", songs).put("versions", marks)
    }

    companion object {
        /**
         * Never throws: input that cannot be parsed yields an empty catalog, and each song or
         * version entry that fails to decode or validate is skipped on its own.
         */
        fun decode(raw: String): D15LibraryCatalog {
            val catalog = D15LibraryCatalog()
            runCatching {
                val root = JSONObject(raw)
                val songs = root.optJSONArray("songs") ?: JSONArray()
                for (i in 0 until songs.length()) {
                    runCatching { D15CloudSong.decode(songs.getJSONObject(i)) }.getOrNull()?.let { catalog.remember(listOf(it)) }
                }
                val marks = root.optJSONObject("versions") ?: JSONObject()
                val keys = marks.keys()
                while (keys.hasNext()) {
                    val id = keys.next()
                    runCatching {
                        val mark = marks.getJSONObject(id)
                        val hash = mark.getString("sha256"); val revision = mark.getInt("revision")
                        // Marks are kept only with a valid id, a 64-character lowercase hex hash
                        // and a positive revision.
                        if (D15CloudSong.validID(id) && hash.matches(Regex("[0-9a-f]{64}")) && revision > 0) catalog.versions[id] = hash to revision
                    }
                }
            }
            return catalog
        }
    }
}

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
    // The page applies only when online, non-empty and fetched for this exact trimmed query; a
    // page for "ab" while the query is "abc" is ignored.
    val serverCurrent = !offlineOnly && page.isNotEmpty() && pageQuery == text
    val indexedAll = if (scope == SongLibraryScope.ALL && !offlineOnly && pageQuery == text) serverRows else emptySet()
    val compactQuery = SongLibraryTextIndex.compact(text)
    return all.filter { row ->
        when (scope) {
            // With a current page, server rows show even when not playable, and playable cloud
            // rows show only during a search; playable rows without a cloud song always show.
            SongLibraryScope.ALL -> if (serverCurrent) serverRows.contains(row.key) || (row.playable && (row.cloud == null || text.isNotEmpty())) else row.playable
            SongLibraryScope.FAVORITES -> favorites.contains(row.key)
            SongLibraryScope.RECENT -> recent.containsKey(row.key)
        } && (!offlineOnly || (row.playable && !row.bundled)) &&
            (!managing || scope != SongLibraryScope.ALL || (row.playable && !row.bundled)) &&
            (text.isEmpty() || indexedAll.contains(row.key) || index?.rank(row.item, text) != null || rawMatch(compactQuery, row))
    }.sortedWith { left, right ->
        val primary = when (scope) {
            // ALL puts personal rows first; RECENT puts the newest timestamp first, and rows
            // without one count as 0.
            SongLibraryScope.ALL -> if (left.personal != right.personal) if (left.personal) -1 else 1 else 0
            SongLibraryScope.RECENT -> compareValues(recent[right.key] ?: 0L, recent[left.key] ?: 0L)
            SongLibraryScope.FAVORITES -> 0
        }
        // Ties fall through to the sort key, then the displayed title, then the key, so equal rows
        // still get a fixed order.
        if (primary != 0) primary else compareValues(sortKey(index, left), sortKey(index, right)).ifZero { compareValues(left.cloud?.title ?: left.item.title, right.cloud?.title ?: right.item.title).ifZero { left.key.compareTo(right.key) } }
    }
}

private fun rawMatch(compactQuery: String, row: D15LibraryRow): Boolean =
    listOf(row.item.title, row.item.artist ?: "", row.item.subtitle).any { SongLibraryTextIndex.compact(it).contains(compactQuery) }

private fun sortKey(index: SongLibraryTextIndex?, row: D15LibraryRow): String = row.cloud?.sortKey ?: index?.sortKey(row.item.title) ?: SongLibraryTextIndex.compact(row.item.title)
private fun Int.ifZero(next: () -> Int): Int = if (this == 0) next() else this
