/*
 * Drives the song library page on a real AppViewModel in Robolectric, covering import from files
 * and links, search, the favourite and recent scopes, removal in manage mode and the
 * official-songs invitation. Charts are written as JSON files into the cache directory and
 * imported through the view model. importSongs waits until the import stops running before the
 * page is shown. Menu entries are reached through openMenu(), which taps the first clickable node
 * without text, and text is typed into the last text field that field() finds.
 */
package com.dorrafen.guitar.ui.pages

import android.app.Application
import android.content.Context
import android.media.midi.IMidiManager
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiManager
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.dorrafen.guitar.song.v1Chart
import com.dorrafen.guitar.song.waitUntil
import com.dorrafen.guitar.standin.StandInGuitar
import com.dorrafen.guitar.ui.AppViewModel
import com.dorrafen.guitar.ui.ComposeTestSupport.click
import com.dorrafen.guitar.ui.ComposeTestSupport.find
import com.dorrafen.guitar.ui.ComposeTestSupport.idle
import com.dorrafen.guitar.ui.ComposeTestSupport.node
import com.dorrafen.guitar.ui.ComposeTestSupport.nodes
import com.dorrafen.guitar.ui.ComposeTestSupport.pick
import com.dorrafen.guitar.ui.ComposeTestSupport.texts
import com.dorrafen.guitar.ui.ComposeTestSupport.typeText
import com.dorrafen.guitar.ui.D15GuitarTheme
import java.io.File
import java.io.InputStream
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl

/** The song library page on a real AppViewModel. No guitar is verified, so the online catalog stays closed. */
@RunWith(RobolectricTestRunner::class)
class SongPageTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val viewModel = run {
        // The USB side needs the system MIDI service, which Robolectric does not publish.
        Shadow.extract<ShadowContextImpl>(app.baseContext).setSystemService(
            Context.MIDI_SERVICE,
            MidiManager(object : IMidiManager.Default() { override fun getDevices() = emptyArray<MidiDeviceInfo>() }),
        )
        AppViewModel(app)
    }
    private val songs = viewModel.songPractice
    /**
     * One activity serves each test: show() sets the page into it, and pick() answers its file
     * requests.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    private fun show() = activity.setContent {
        D15GuitarTheme { SongPage(viewModel, rememberLazyListState(), rememberSongLibraryBrowseState(), true) }
    }

    /**
     * Writes a v1 chart with the given title to a cache file named after it and returns that
     * file's URI.
     */
    private fun chart(title: String) = Uri.fromFile(File(app.cacheDir, "$title.json").apply { writeText(v1Chart(title)) })

    private fun importSongs(vararg titles: String) {
        songs.importSongsFromUris(titles.map(::chart))
        // Blocks until the import ends, so the page shows every song on its first composition.
        waitUntil { !songs.importProgress.value.isRunning }
    }

    /** The add button is the one clickable without a text; the last text field is the one on top. */
    private fun openMenu() {
        nodes().first { it.config.getOrNull(SemanticsActions.OnClick) != null && it.texts().isEmpty() }
            .config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun field() = nodes().last { it.config.getOrNull(SemanticsActions.SetText) != null }

    @Test
    fun importsFilesAndALinkFromTheMenu() {
        show(); openMenu(); click("Import files")
        // The picked file is imported, and its title has to appear as a row.
        pick(activity, chart("Blue Song"))
        waitUntil { find("Blue Song") != null }

        openMenu(); click("Import from link")
        typeText("http://localhost:1/song.json", field())
        // For an http link the Import button carries the Disabled property.
        assertTrue(SemanticsProperties.Disabled in node("Import").config)
        // A refused local port: the link reaches the import, which reports its failure.
        typeText("https://localhost:1/song.json", field())
        click("Import")
        waitUntil { songs.errorMessage.value != null }
        // Once the import fails, the link dialog must be closed and the error message must be on
        // screen.
        assertNull(find("Link"))
        assertNotNull(find(songs.errorMessage.value!!))
    }

    @Test
    fun searchShowsMatchesOrTheEmptyState() {
        importSongs("Blue Song", "Red Song"); show()
        // Lower-case "blue" must still match Blue Song and hide Red Song.
        typeText("blue", field())
        waitUntil { find("Red Song") == null }
        assertNotNull(find("Blue Song"))
        typeText("zzz", field())
        // A query that matches nothing shows the empty-state text, and clearing the search brings
        // both rows back.
        waitUntil { find("没有找到匹配歌曲") != null }
        click("清除搜索")
        waitUntil { find("Red Song") != null && find("Blue Song") != null }
    }

    @Test
    fun favouriteAndRecentScopesListTheirSongs() {
        importSongs("Blue Song", "Red Song"); show()
        click("收藏") // the last row's star: Red Song
        click("Favorites")
        assertNotNull(find("Red Song")); assertNull(find("Blue Song"))
        click("Recent")
        // Recent stays empty until a song has been opened.
        node("还没有最近弹奏")
        click("All"); click("Blue Song")
        assertEquals("Blue Song", songs.song.value?.title)
        // Opening and then clearing Blue Song must list it, and only it, under Recent.
        songs.clearSong()
        click("Recent")
        assertNotNull(find("Blue Song")); assertNull(find("Red Song"))
    }

    @Test
    fun manageModeRemovesOnlyAfterConfirmation() {
        importSongs("Blue Song", "Red Song"); show()
        openMenu(); click("Manage songs")
        // Tapping a row in manage mode selects it, and the remove button shows the selection
        // count.
        click("Blue Song"); click("Remove (1)")
        node("Delete songs?")
        // Nothing is removed while the confirmation dialog is open.
        assertEquals(2, songs.importedSongs.value.size)
        click("Delete song")
        assertEquals(listOf("Red Song"), songs.importedSongs.value.map { it.title })
        assertNull(find("Blue Song"))
    }

    private fun invite() {
        show()
        viewModel.setLibrarySurfaceAvailable(true)
        // With the library surface marked available, this update must bring up the invitation
        // dialog; the helper waits until it shows.
        viewModel.officialSongInvitation.update(true, true, false, true)
        waitUntil { find("Import official songs?") != null }
    }

    @Test
    fun invitationImportStartsThePackDownload() {
        invite()
        click("Import")
        // Without a stored credential or a verified guitar the download stops at once with a retry.
        waitUntil { viewModel.officialSongs.state.value.retry }
        // The retry message and the retry button must both be shown, and the invitation must be
        // gone.
        node(viewModel.officialSongs.state.value.message)
        node("Download and import")
        assertNull(find("Import official songs?"))
    }

    @Test
    fun invitationWaitsUntilARunningImportEnds() {
        val guitar = StandInGuitar.attach(app)
        viewModel.bleManager.connect(guitar.address)
        val release = CountDownLatch(1)
        val slow = Uri.parse("content://test.documents/slow.json")
        shadowOf(app.contentResolver).registerInputStream(slow, object : InputStream() {
            // The stream's first read blocks until release is counted down, which keeps the import
            // running.
            override fun read(): Int = -1.also { release.await() }
        })
        songs.importSongsFromUris(listOf(slow))
        try {
            show()
            viewModel.setLibrarySurfaceAvailable(true)
            // Several idles give the page time to react, yet the invitation must stay hidden while
            // the import runs.
            repeat(5) { idle() }
            assertTrue(songs.importProgress.value.isRunning)
            assertNull(find("Import official songs?"))
        } finally {
            // Released in finally, so a failed assertion cannot leave the import thread blocked.
            release.countDown()
        }
        // Once the import ends, the invitation must appear without any further call.
        waitUntil { find("Import official songs?") != null }
        repeat(3) { idle() }
    }

    @Test
    fun invitationLaterIsNotAskedAgain() {
        invite()
        click("Cancel")
        assertNull(find("Import official songs?"))
        viewModel.officialSongInvitation.update(true, true, false, true)
        // A second of looper time allows for any delayed display; after Cancel, the same update
        // must not show the dialog again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(find("Import official songs?"))
    }
}
