/*
 * Describes one downloadable chart, mapping it to the library key, list item and JSON form. decode
 * is the checked entry point from JSON. json writes the same field names that decode reads back.
 */
package com.dorrafen.guitar.song

import org.json.JSONObject

data class D15CloudSong(
    val chartId: String,
    val title: String,
    val artist: String,
    val publisher: String,
    val sha256: String,
    val revision: Int,
    val sizeBytes: Int,
    val sortKey: String? = null
) {
    /**
     * Prefixing "chart:" keeps cloud entries apart from other library keys.
     */
    val libraryKey get() = "chart:$chartId"
    fun item() = SongListItem(libraryKey, title, artist, artist, chartId)
    /**
     * A null sortKey is written as no sort_key entry at all.
     */
    fun json(): JSONObject = JSONObject().put("chart_id", chartId).put("title", title).put("artist", artist).put("publisher", publisher).put("sha256", sha256).put("revision", revision).put("size_bytes", sizeBytes).put("sort_key", sortKey)
    companion object {
        // Allows 1 to 100 characters, and the first one must be a letter or digit.
        fun validID(id: String) = Regex("[A-Za-z0-9][A-Za-z0-9_-]{0,99}").matches(id)
        fun decode(json: JSONObject): D15CloudSong {
            // A missing or blank sort_key becomes null.
            val song = D15CloudSong(json.getString("chart_id"), json.getString("title"), json.getString("artist"), json.getString("publisher"), json.getString("sha256"), json.getInt("revision"), json.getInt("size_bytes"), json.optString("sort_key").ifBlank { null })
            // Any failed check throws IllegalArgumentException. The size must be 1 byte to 16 MiB,
            // and the hash must be 64 lowercase hex characters.
            require(validID(song.chartId) && song.title.isNotBlank() && song.title.length <= 1000 && song.artist.length <= 1000 && song.revision > 0 && song.sizeBytes in 1..16_777_216 && Regex("[0-9a-f]{64}").matches(song.sha256))
            return song
        }
    }
}
