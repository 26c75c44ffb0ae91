/*
 * Pages through a remote song catalog, looks up songs by id in batches, and downloads a song's
 * bytes after checking them against its declared size and SHA-256. Every call goes through
 * request, which runs on the IO dispatcher and records its connection in active so close can
 * disconnect it from another thread. Before it opens a connection and before each read, request
 * checks for cancellation and the closed flag. mergeLibrarySongs combines two song lists by chart
 * id.
 */
package com.dorrafen.guitar.song

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Connections come from open, so callers can supply their own factory; the default casts whatever
 * URL.openConnection returns.
 */
class D15LibraryService(
    private val open: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection }
) {
    companion object {
        const val BASE = "https://download.songs.example/api/library-test/"
    }

    // Holds only the most recently registered connection, so a second concurrent request
    // overwrites the first one's entry.
    private val active = AtomicReference<HttpURLConnection?>()
    private val closed = AtomicBoolean(false)

    fun close() {
        // The flag is set before disconnecting, so any request that starts afterwards fails its
        // closed check instead of opening a new connection.
        closed.set(true)
        active.getAndSet(null)?.disconnect()
    }

    suspend fun page(query: String, offset: Int, token: String): D15LibraryPage {
        require(offset >= 0)
        // Example: "  blue  sky " is trimmed to "blue  sky" and encoded as "blue++sky"; queries
        // longer than 100 characters are cut first.
        val escaped = URLEncoder.encode(query.trim().take(100), "UTF-8")
        val path = "catalog/page?q=$escaped&offset=$offset&limit=50&order=pinyin"
        // Destructuring takes only the body; the header map is ignored.
        val (data) = request(path = path, token = token, limit = 256 * 1024)
        return D15LibraryPage.decode(data, offset)
    }

    suspend fun lookup(ids: List<String>, token: String, query: String? = null): List<D15CloudSong> {
        // distinct keeps first-occurrence order, and one invalid id rejects the whole call before
        // any request is sent.
        val unique = ids.distinct()
        require(unique.all(D15CloudSong::validID))
        val byID = linkedMapOf<String, D15CloudSong>()
        // For example, 120 ids make three requests of 50, 50 and 20.
        for (chunk in unique.chunked(50)) {
            val body = JSONObject().put("ids", JSONArray(chunk)).apply { query?.let { put("q", it.trim().take(100)) } }
            val (data) = request(path = "catalog/lookup", token = token, limit = 256 * 1024, body = body)
            val array = JSONObject(data.toString(Charsets.UTF_8)).getJSONArray("songs")
            // The server may omit ids, but it may not return extra, foreign or repeated songs.
            require(array.length() <= chunk.size)
            val songs = (0 until array.length()).map { D15CloudSong.decode(array.getJSONObject(it)) }
            require(songs.all { it.chartId in chunk })
            require(songs.map { it.chartId }.distinct().size == songs.size)
            songs.forEach { byID[it.chartId] = it }
        }
        // Follows the order of unique and skips ids that no batch returned.
        return unique.mapNotNull(byID::get)
    }

    suspend fun download(
        song: D15CloudSong,
        token: String,
        progress: suspend (Int, Int) -> Unit
    ): ByteArray {
        // The declared size becomes the read limit, so request fails on any body longer than it.
        require(D15CloudSong.validID(song.chartId) && song.sizeBytes in 1..16 * 1024 * 1024)
        val (data, headers) = request(
            path = "songs/${song.chartId}/download",
            token = token,
            limit = song.sizeBytes,
            progress = progress
        )
        val serverSize = headers["size"]?.toIntOrNull()
        // A missing header yields null and fails this check.
        require(serverSize == song.sizeBytes && headers["sha256"] == song.sha256)
        require(data.size == song.sizeBytes)
        // Masking with 0xff keeps negative bytes to two hex digits, for example -1 becomes "ff".
        val digest = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it.toInt() and 0xff) }
        require(digest == song.sha256)
        require(JSONObject(data.toString(Charsets.UTF_8)).optString("chartId") == song.chartId)
        return data
    }

    // Fetches a path below BASE, refusing redirects and bodies larger than limit; returns the body and the song headers.
    private suspend fun request(
        path: String,
        token: String,
        limit: Int,
        body: JSONObject? = null,
        progress: suspend (Int, Int) -> Unit = { _, _ -> }
    ): kotlin.Pair<ByteArray, Map<String, String?>> = withContext(Dispatchers.IO) {
        require(D15OfficialSongContract.validToken(token))
        coroutineContext.ensureActive()
        check(!closed.get())
        val url = URL(BASE + path)
        val connection = open(url)
        // Registered before configuration, so the check that follows catches a close that ran in
        // between.
        active.set(connection)
        try {
            coroutineContext.ensureActive(); check(!closed.get())
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 20_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Accept-Encoding", "identity")
            connection.setRequestProperty("Cookie", "")
            if (body != null) {
                val bytes = body.toString().toByteArray(Charsets.UTF_8)
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { it.write(bytes) }
            }
            // Reading responseCode sends the request. 401 and 403 become AuthorizationRejected,
            // and any other non-200 status throws IllegalStateException.
            val statusCode = connection.responseCode
            require(connection.url == url)
            if (statusCode == 401 || statusCode == 403) throw D15OfficialSongContract.AuthorizationRejected()
            check(statusCode == 200)
            // An unknown length reports -1 and passes here; the read loop enforces the limit
            // anyway.
            require(connection.contentLengthLong <= limit)
            require(connection.getHeaderField("Content-Encoding").orEmpty() in listOf("", "identity"))
            val output = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(16 * 1024)
                while (true) {
                    coroutineContext.ensureActive(); check(!closed.get())
                    val count = input.read(buffer)
                    if (count < 0) break
                    require(output.size() + count <= limit)
                    output.write(buffer, 0, count)
                    // Example: after the first 16384-byte read of a 40000-byte song, progress
                    // receives (16384, 40000).
                    progress(output.size(), limit)
                }
            }
            output.toByteArray() to mapOf(
                "size" to connection.getHeaderField("X-D15-Song-Size"),
                "sha256" to connection.getHeaderField("X-D15-Song-SHA256")
            )
        } finally {
            // Clears active only if it still holds this connection, so a newer request's entry
            // survives.
            active.compareAndSet(connection, null)
            connection.disconnect()
        }
    }
}

/**
 * associateBy keeps the last song for each chartId, so updates replace existing entries; ties on
 * sortKey (or title when it is null) fall back to title, then chartId.
 */
fun mergeLibrarySongs(existing: List<D15CloudSong>, updates: List<D15CloudSong>) =
    (existing + updates).associateBy { it.chartId }.values.sortedWith(compareBy({ it.sortKey ?: it.title }, { it.title }, { it.chartId }))
