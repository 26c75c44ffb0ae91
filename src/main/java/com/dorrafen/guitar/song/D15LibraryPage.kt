/*
 * Decodes one UTF-8 JSON page of cloud songs together with the offset of the following page, or
 * null when there is none.
 */
package com.dorrafen.guitar.song

import org.json.JSONException
import org.json.JSONObject

data class D15LibraryPage(val songs: List<D15CloudSong>, val next: Int?) {
    companion object {
        @Throws(JSONException::class)
        fun decode(raw: ByteArray, offset: Int): D15LibraryPage {
            val root = JSONObject(String(raw, Charsets.UTF_8))
            val array = root.getJSONArray("songs")
            val total = root.getInt("total")
            val next = if (root.isNull("next_offset")) null else root.getInt("next_offset")
            // require throws IllegalArgumentException unless the page holds at most 50 songs and
            // any next offset comes from a non-empty page and moves strictly forward within total;
            // e.g. offset 50 with total 120 accepts 100 but not 50 or 130.
            require(array.length() <= 50 && total >= 0 && (next == null || next > offset && next <= total && array.length() > 0))
            val songs = (0 until array.length()).map { D15CloudSong.decode(array.getJSONObject(it)) }
            // Duplicate chartIds within one page are rejected.
            require(songs.map { it.chartId }.distinct().size == songs.size)
            return D15LibraryPage(songs, next)
        }
    }
}
