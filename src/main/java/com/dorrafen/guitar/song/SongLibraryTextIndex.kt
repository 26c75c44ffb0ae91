/*
 * Builds a search and sort index over song titles, artists and subtitles, storing for each
 * distinct text a compacted raw form, a transliterated Latin form and a string of word initials.
 * rank matches a query against these forms, displayed filters songs by scope and then orders them
 * by rank and the chosen sort, and sortKey groups titles by their first Latin character. Passing
 * previous reuses its entries for texts it already holds, so only new texts are transliterated.
 */
package com.dorrafen.guitar.song

import com.ibm.icu.text.Transliterator
import java.text.Normalizer
import java.util.Locale

class SongLibraryTextIndex(
    songs: List<SongListItem>,
    previous: SongLibraryTextIndex? = null,
) {
    private data class Field(val raw: String, val latin: String, val initials: String)

    private val fields: Map<String, Field> = buildMap {
        /**
         * Lazy, so the transliterator is only created when some text is missing from previous.
         */
        val transliterator by lazy { Transliterator.getInstance("Any-Latin; NFD; [:Nonspacing Mark:] Remove; NFC; Lower") }
        /**
         * The fixed fallback artist text is indexed too, so sorting songs with a null artist can
         * find its Latin form.
         */
        songs.flatMap { listOf(it.title, it.artist.orEmpty(), it.subtitle, "未知歌手") }.distinct()
            .forEach { text ->
                put(
                    text,
                    previous?.fields?.get(text) ?: run {
                        val latin = transliterator.transliterate(text)
                        Field(
                            raw = compact(text),
                            latin = compact(latin),
                            initials = latin.split(Regex("[^\\p{L}\\p{N}]+")).filter(String::isNotEmpty).joinToString("") { compact(it.take(1)) },
                        )
                    },
                )
            }
    }

    /**
     * Digits sort first (group 0), then a to z (group 1), then everything else, e.g. "9 Lives"
     * gives "0|9lives".
     */
    fun sortKey(title: String): String {
        val latin = fields[title]?.latin ?: compact(title)
        val group = when (latin.firstOrNull()) {
            in '0'..'9' -> "0"
            in 'a'..'z' -> "1"
            else -> "2"
        }
        return "$group|$latin"
    }

    /**
     * Returns 0 when the compacted title equals the query exactly, 1 for any other match or a
     * blank query, and null when nothing matches.
     */
    fun rank(song: SongListItem, query: String): Int? {
        val text = compact(query)
        if (text.isEmpty()) return 1
        val direct = fields[song.title]
        if (direct?.raw == text) return 0
        // Latin, initials and fuzzy matching apply only to queries made solely of a to z and 0 to
        // 9, so a query with other characters must appear in a raw form.
        val latinQuery = text.all { it in 'a'..'z' || it in '0'..'9' }
        return listOf(song.title, song.artist.orEmpty(), song.subtitle).any { value ->
            val field = fields[value] ?: return@any false
            field.raw.contains(text) || latinQuery && (
                field.latin.contains(text) || field.initials.contains(text) ||
                    closePinyin(text, field.latin)
                )
        }.let { if (it) 1 else null }
    }

    fun displayed(songs: List<SongListItem>, query: String, scope: SongLibraryScope, sort: SongLibrarySort, favorites: Set<String>, recent: Map<String, Long>): List<SongListItem> {
        val ranks = songs
            .filter { scope != SongLibraryScope.FAVORITES || it.libraryKey in favorites }
            .filter { scope != SongLibraryScope.RECENT || it.libraryKey in recent }
            .mapNotNull { song -> rank(song, query)?.let { song.id to it } }
            .toMap()
        // Ties fall back to title, then artist, then id, so the order is total.
        return songs.filter { it.id in ranks }.sortedWith { first, second ->
            val relevance = requireNotNull(ranks[first.id]).compareTo(requireNotNull(ranks[second.id]))
            when {
                relevance != 0 -> relevance
                // Most recently used songs come first, and missing entries count as 0.
                scope == SongLibraryScope.RECENT -> (recent[second.libraryKey] ?: 0L).compareTo(recent[first.libraryKey] ?: 0L)
                sort == SongLibrarySort.ARTIST -> compareText(first.artist ?: "未知歌手", second.artist ?: "未知歌手")
                sort == SongLibrarySort.IMPORTED -> (second.importedAt ?: 0L).compareTo(first.importedAt ?: 0L)
                else -> 0
            }.takeIf { it != 0 } ?: compareText(first.title, second.title).takeIf { it != 0 }
                ?: compareText(first.artist.orEmpty(), second.artist.orEmpty()).takeIf { it != 0 }
                ?: first.id.compareTo(second.id)
        }
    }

    private fun compareText(left: String, right: String): Int {
        val leftKey = fields[left]?.latin ?: left
        val rightKey = fields[right]?.latin ?: right
        // When two texts share a Latin form, the raw strings decide.
        return leftKey.compareTo(rightKey).takeIf { it != 0 } ?: left.compareTo(right)
    }

    companion object {
        /**
         * NFKD splits accents into separate marks, which the filter drops, e.g. "Café-Noir!" gives
         * "cafenoir".
         */
        fun compact(text: String) =
            Normalizer.normalize(text, Normalizer.Form.NFKD)
                .lowercase(Locale.ROOT)
                .filter(Char::isLetterOrDigit)

        // Bounded edit distance: longer queries tolerate one more typo; stops early once a row exceeds the limit.
        private fun closePinyin(query: String, candidate: String): Boolean {
            // Queries under 4 characters never match fuzzily, queries of 4 to 7 allow one edit and
            // queries of 8 or more allow two, always measured against the whole Latin field.
            if (query.length < 4) return false
            val allowed = if (query.length >= 8) 2 else 1
            if (kotlin.math.abs(query.length - candidate.length) > allowed) return false
            var previous = IntArray(candidate.length + 1) { it }
            for (first in query.indices) {
                val current = IntArray(candidate.length + 1)
                current[0] = first + 1
                for (second in candidate.indices) {
                    current[second + 1] = minOf(
                        previous[second] + if (query[first] == candidate[second]) 0 else 1,
                        current[second] + 1,
                        previous[second + 1] + 1,
                    )
                }
                // Row minimums never decrease, so once a row exceeds the limit, no later row can
                // get back under it.
                if (current.min() > allowed) return false
                previous = current
            }
            return previous.last() <= allowed
        }
    }
}
