package com.dorrafen.guitar.song

import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class D15LibraryServiceTest {
    private val token = "token_0123456789abcdef"
    private val chart = v2Chart("song-2").toByteArray()
    private val sha = MessageDigest.getInstance("SHA-256").digest(chart).joinToString("") { "%02x".format(it) }
    private val cloud = D15CloudSong("song-2", "晴天", "周杰伦", "D15", sha, 1, chart.size, "qingtian")
    private val requests = mutableListOf<FakeConnection>()

    private fun service(answer: (URL) -> FakeConnection) = D15LibraryService { url -> answer(url).also { requests += it } }

    @Test
    fun pagesLooksUpAndDownloads() = runBlocking {
        val songs = JSONArray(listOf(cloud.json()))
        val library = service { url ->
            when {
                url.path.endsWith("catalog/page") -> FakeConnection(url, 200, JSONObject().put("songs", songs).put("total", 1).put("next_offset", JSONObject.NULL).toString().toByteArray())
                url.path.endsWith("catalog/lookup") -> FakeConnection(url, 200, JSONObject().put("songs", songs).toString().toByteArray())
                else -> FakeConnection(url, 200, chart, mapOf("X-D15-Song-Size" to "${chart.size}", "X-D15-Song-SHA256" to sha))
            }
        }
        val page = library.page(" 晴天 ", 0, token)
        assertEquals(D15LibraryPage(listOf(cloud), null), page)
        assertEquals(
            "https://download.songs.example/api/library-test/catalog/page?q=%E6%99%B4%E5%A4%A9&offset=0&limit=50&order=pinyin",
            requests[0].url.toString(),
        )
        assertEquals("Bearer $token", requests[0].getRequestProperty("Authorization"))

        assertEquals(listOf(cloud), library.lookup(listOf("song-2", "song-2"), token, "晴"))
        assertEquals("""{"ids":["song-2"],"q":"晴"}""", requests[1].sent.toString(Charsets.UTF_8.name()))

        var progress = 0
        assertArrayEquals(chart, library.download(cloud, token) { done, _ -> progress = done })
        assertEquals(chart.size, progress)
    }

    @Test
    fun rejectsBadAnswers() = runBlocking<Unit> {
        val denied = service { FakeConnection(it, 401) }
        assertThrows(D15OfficialSongContract.AuthorizationRejected::class.java) { runBlocking { denied.page("", 0, token) } }
        // A body whose hash differs from the catalogue's is refused.
        val tampered = service { FakeConnection(it, 200, chart.copyOf().also { b -> b[0] = ' '.code.toByte() }, mapOf("X-D15-Song-Size" to "${chart.size}", "X-D15-Song-SHA256" to sha)) }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { tampered.download(cloud, token) { _, _ -> } } }
        // A lookup answer naming an id that was not asked for is refused.
        val other = JSONObject().put("songs", JSONArray(listOf(cloud.copy(chartId = "other").json()))).toString().toByteArray()
        val wrongIds = service { FakeConnection(it, 200, other) }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { wrongIds.lookup(listOf("song-2"), token) } }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { wrongIds.page("", 0, "short") } }
    }

    @Test
    fun mergesAndRemembersCatalogueRows() {
        val local = SongListItem("x", "晴天", "周杰伦", chartId = "song-2")
        val catalog = D15LibraryCatalog()
        catalog.downloaded(cloud)
        assertEquals(false, catalog.rows(listOf(local)).single().updateAvailable)
        assertEquals(true, catalog.remember(listOf(cloud.copy(revision = 2, sha256 = "a".repeat(64)))))
        val restored = D15LibraryCatalog.decode(catalog.json().toString())
        assertEquals(true, restored.rows(listOf(local)).single().updateAvailable)
        assertEquals(listOf("a", "b"), mergeLibrarySongs(listOf(cloud.copy(chartId = "b", sortKey = "b")), listOf(cloud.copy(chartId = "a", sortKey = "a"))).map { it.chartId })
    }
}
