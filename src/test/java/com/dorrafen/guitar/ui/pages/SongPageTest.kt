package com.dorrafen.guitar.ui.pages

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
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
import com.dorrafen.guitar.ui.AppViewModel
import com.dorrafen.guitar.ui.ComposeTestSupport.click
import com.dorrafen.guitar.ui.ComposeTestSupport.find
import com.dorrafen.guitar.ui.ComposeTestSupport.idle
import com.dorrafen.guitar.ui.ComposeTestSupport.node
import com.dorrafen.guitar.ui.ComposeTestSupport.nodes
import com.dorrafen.guitar.ui.ComposeTestSupport.texts
import com.dorrafen.guitar.ui.ComposeTestSupport.typeText
import com.dorrafen.guitar.ui.D15GuitarTheme
import java.io.File
import java.time.Duration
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
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    private fun show() = activity.setContent {
        D15GuitarTheme { SongPage(viewModel, rememberLazyListState(), rememberSongLibraryBrowseState(), true) }
    }

    private fun invite() {
        show()
        viewModel.setLibrarySurfaceAvailable(true)
        viewModel.officialSongInvitation.update(true, true, false, true)
        waitUntil { find("Import official songs?") != null }
    }

    @Test
    fun invitationImportStartsThePackDownload() {
        invite()
        click("Import")
        // Without a stored credential or a verified guitar the download stops at once with a retry.
        waitUntil { viewModel.officialSongs.state.value.retry }
        node(viewModel.officialSongs.state.value.message)
        node("Download and import")
        assertNull(find("Import official songs?"))
    }

    @Test
    fun invitationLaterIsNotAskedAgain() {
        invite()
        click("Cancel")
        assertNull(find("Import official songs?"))
        viewModel.officialSongInvitation.update(true, true, false, true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(find("Import official songs?"))
    }
}
