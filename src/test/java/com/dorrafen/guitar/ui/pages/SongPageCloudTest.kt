package com.dorrafen.guitar.ui.pages

import android.app.Application
import android.content.Context
import android.media.midi.IMidiManager
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.test.core.app.ApplicationProvider
import com.dorrafen.guitar.host.AndroidKeyStoreStandIn
import com.dorrafen.guitar.song.D15CloudSong
import com.dorrafen.guitar.song.D15LibraryService
import com.dorrafen.guitar.song.D15SongDownloadEligibility
import com.dorrafen.guitar.song.v2Chart
import com.dorrafen.guitar.song.waitUntil
import com.dorrafen.guitar.ui.AppViewModel
import com.dorrafen.guitar.ui.ComposeTestSupport.click
import com.dorrafen.guitar.ui.ComposeTestSupport.find
import com.dorrafen.guitar.ui.D15GuitarTheme
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLStreamHandler
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl

/** The song page's online catalogue, served from memory to a phone holding a stored download token. */
@RunWith(RobolectricTestRunner::class)
class SongPageCloudTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val viewModel = run {
        // Referencing the object runs its init, which has to happen before any https URL is
        // opened.
        CatalogServer
        AndroidKeyStoreStandIn.install()
        // Stored before the view model exists, so the token is present from its first state.
        D15SongDownloadEligibility(app).save("token_0123456789abcdef")
        Shadow.extract<ShadowContextImpl>(app.baseContext).setSystemService(
            Context.MIDI_SERVICE,
            MidiManager(object : IMidiManager.Default() { override fun getDevices() = emptyArray<MidiDeviceInfo>() }),
        )
        AppViewModel(app)
    }
    private val songs = viewModel.songPractice

    private fun show() {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            D15GuitarTheme { SongPage(viewModel, rememberLazyListState(), rememberSongLibraryBrowseState(), true) }
        }
        // The first catalogue page holds only Alpha Song, so finding its row means the listing has
        // loaded.
        waitUntil { find("Alpha Song") != null }
    }

    @Test
    fun tappedCloudRowIsDownloadedAndOpened() {
        show()
        click("Alpha Song")
        waitUntil { songs.song.value != null }
        // The tap must download the chart, import it under its chart id and open it.
        assertEquals("song-a", songs.importedSongs.value.single().chartId)
        assertEquals("Alpha Song", songs.song.value?.title)
        assertNotNull(find("Downloaded"))
    }

    @Test
    fun loadMoreListsTheNextPage() {
        show()
        // Pages hold one song each, so Beta Song appears only after the second page is fetched.
        click("Load more")
        waitUntil { find("Beta Song") != null }
        assertEquals(listOf("song-a", "song-b"), viewModel.onlineLibrary.state.value.songs.map { it.chartId })
    }

    @Test
    fun theShownSearchTypedAgainWhileAnotherLoadsIsLoadedAgain() {
        show()
        val library = viewModel.onlineLibrary
        library.load("Beta")
        // reply blocks the Beta search on the latch, so loading stays true while the next load
        // starts.
        waitUntil { library.state.value.loading }
        library.load("")
        waitUntil { find("Alpha Song") != null }
        // The empty query, loaded last, is the one displayed even though the Beta search is still
        // blocked.
        assertEquals("", library.state.value.displayedQuery)
        // Releases the blocked request; the latch is never reset, so later Beta searches in the
        // same JVM do not wait.
        CatalogServer.betaSearch.countDown()
    }
}

/**
 * Answers https in memory: the library's catalogue of two songs, one a page, and their downloads.
 * A search for "Beta" waits for [betaSearch].
 */
private object CatalogServer {
    val betaSearch = CountDownLatch(1)
    val charts = listOf(v2Chart("song-a", "Alpha Song"), v2Chart("song-b", "Beta Song")).map { it.toByteArray() }
    /**
     * Lower-case hex SHA-256, shared by the catalogue entries and the download headers so the two
     * always agree.
     */
    fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    /**
     * Each catalogue entry is read from its chart's own JSON and carries the hash and size of the
     * exact bytes later downloaded.
     */
    val catalog = charts.map { JSONObject(String(it)).run { D15CloudSong(getString("chartId"), getString("title"), getString("artist"), "D15", sha(it), 1, it.size) } }

    init {
        // Java allows this factory to be set only once per JVM, hence the singleton's init;
        // non-https protocols get null and keep their default handlers.
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() { override fun openConnection(url: URL) = Exchange(url) }
        }
    }

    fun reply(url: URL, posted: String): ByteArray? {
        if ("q=Beta" in url.query.orEmpty()) betaSearch.await()
        // Makes the path relative to the library service base, leaving for example catalog/page.
        val path = url.path.removePrefix(URL(D15LibraryService.BASE).path)
        fun list(songs: List<D15CloudSong>) = JSONObject().put("songs", JSONArray(songs.map { it.json() }))
        // A page request serves the song at its offset: offset 0 gives song-a with next_offset 1,
        // and offset 1 gives song-b with next_offset null, both with total 2. A lookup returns the
        // songs whose quoted chart id occurs in the posted ids. Any other path returns from reply
        // directly with the matching chart bytes, or null when no download path matches.
        return when (path) {
            "catalog/page" -> Regex("offset=(\\d+)").find(url.query)!!.groupValues[1].toInt().let { at ->
                list(catalog.subList(at, at + 1)).put("total", catalog.size).put("next_offset", (at + 1).takeIf { it < catalog.size } ?: JSONObject.NULL)
            }
            "catalog/lookup" -> JSONObject(posted).getJSONArray("ids").toString().let { ids -> list(catalog.filter { "\"${it.chartId}\"" in ids }) }
            else -> return charts.getOrNull(catalog.indexOfFirst { path == "songs/${it.chartId}/download" })
        }.toString().toByteArray()
    }

    class Exchange(url: URL) : HttpURLConnection(url) {
        private val sent = ByteArrayOutputStream()
        /**
         * Computed on first use, after the app has written its request body into sent, so a lookup
         * sees the posted ids.
         */
        private val body by lazy { reply(url, sent.toString("UTF-8")) }
        override fun connect() {}
        override fun disconnect() {}
        override fun usingProxy() = false
        override fun getOutputStream(): OutputStream = sent
        /**
         * A null body, from an unknown path, becomes 404.
         */
        override fun getResponseCode() = if (body == null) 404 else 200
        override fun getInputStream(): InputStream = ByteArrayInputStream(body!!)
        /**
         * Size and hash headers exist only for download paths; other header names and other paths
         * give null.
         */
        override fun getHeaderField(name: String): String? = body?.takeIf { url.path.endsWith("/download") }?.let {
            mapOf("X-D15-Song-Size" to "${it.size}", "X-D15-Song-SHA256" to sha(it))[name]
        }
    }
}
