/*
 * Tests the full-screen song player on a real AppViewModel in Robolectric: playback, display
 * modes, seeking by tap, the mute-wrong-press setting and closing. Before each test a default v2
 * chart is imported and opened. The player is hosted only while the song flow holds a song, with a
 * close action that stops the timeline and clears the song. After each test the same two calls run
 * again, so no timeline keeps playing into the next test.
 */
package com.dorrafen.guitar.ui.pages

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.test.core.app.ApplicationProvider
import com.dorrafen.guitar.song.v2Chart
import com.dorrafen.guitar.song.waitUntil
import com.dorrafen.guitar.ui.AppViewModel
import com.dorrafen.guitar.ui.ComposeTestSupport.click
import com.dorrafen.guitar.ui.ComposeTestSupport.find
import com.dorrafen.guitar.ui.ComposeTestSupport.idle
import com.dorrafen.guitar.ui.ComposeTestSupport.node
import com.dorrafen.guitar.ui.ComposeTestSupport.screenTexts
import com.dorrafen.guitar.ui.ComposeTestSupport.tap
import com.dorrafen.guitar.ui.D15GuitarTheme
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SongPlayerFullScreenTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val viewModel = AppViewModel(app)
    private val songs = viewModel.songPractice

    @Before
    fun openSong() {
        songs.importSongsFromUris(listOf(Uri.fromFile(File(app.cacheDir, "song.json").apply { writeText(v2Chart()) })))
        waitUntil { !songs.importProgress.value.isRunning }
        // openSong must succeed for the single imported song, or the player would never be hosted.
        assertTrue(songs.openSong(songs.importedSongs.value.single()))
        // Hosted as MainScreen hosts it: shown while a song is open, closing stops and clears.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            D15GuitarTheme {
                val song by songs.song.collectAsState()
                // Once the song is cleared, the player leaves the composition; the closing test
                // checks this by the title vanishing.
                song?.let { SongPlayerFullScreen(viewModel, it) { songs.stopTimeline(); songs.clearSong() } }
            }
        }
        idle()
    }

    @After
    fun closeSong() {
        songs.stopTimeline(); songs.clearSong(); idle()
    }

    @Test
    fun showsTitleAndFirstChord() {
        assertTrue(screenTexts().containsAll(listOf("晴天", "C")))
    }

    @Test
    fun playMovesTheBeatAndPauseHoldsIt() {
        click("播放")
        assertTrue(songs.isPlaying.value)
        // Waiting lets playback advance, so the beat must pass 1.0.
        waitUntil { songs.currentBeat.value > 1.0 }
        click("暂停")
        assertFalse(songs.isPlaying.value)
        val held = songs.currentBeat.value
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // A second of looper time after pausing must leave the beat exactly where it was held.
        assertEquals(held, songs.currentBeat.value, 0.0)
    }

    @Test
    fun switchingDisplayModeShowsTheChordSheet() {
        click("移动线")
        // The first mode click must show the timeline text; choosing the chord sheet hides it and
        // shows G.
        assertTrue(find("时间轴") != null)
        click("歌词谱")
        assertNull(find("时间轴"))
        node("G", substring = true)
    }

    @Test
    fun tapOnAChordLineSeeksToItsChord() {
        click("移动线")
        click("歌词谱")
        // Below the chord labels a tap seeks to the start of the chord under it: G at beat 4.
        tap(node("G", substring = true), 0.9f, 0.85f)
        assertEquals(4.0, songs.currentBeat.value, 0.0)
    }

    @Test
    fun muteWrongFollowSwitchSilencesWrongPresses() {
        val wrong = mutableListOf<Int>()
        songs.onWrongFollowChord = { wrong += it }
        click("设置")
        click("按错键静音开关")
        assertTrue(songs.muteWrongFollowEnabled.value)
        // With muting on, a follow press of chord 5 must not reach onWrongFollowChord.
        songs.followHardwareChord(5)
        assertEquals(emptyList<Int>(), wrong)
    }

    @Test
    fun closingStopsTheTimelineAndClearsTheSong() {
        click("播放")
        waitUntil { songs.currentBeat.value > 0.2 }
        click("关闭")
        assertFalse(songs.isPlaying.value)
        // Closing resets the beat to 0 and removes the song, so the title is no longer on screen.
        assertEquals(0.0, songs.currentBeat.value, 0.0)
        assertNull(songs.song.value)
        assertNull(find("晴天"))
    }
}
