/*
 * Checks D15AppUpdates with a fake clock, in-memory preferences and a manifest served from the
 * body string. Unconfined dispatchers run the fetch and its handling inline, so the state is final
 * as soon as each call returns. An automatic prompt needs foreground, an idle main screen and
 * window focus; manual checks report CURRENT or FAILED feedback.
 */
package com.dorrafen.guitar.update

import com.dorrafen.guitar.MemoryConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric: outside it, a coroutine failure makes kotlinx.coroutines initialize
// android-all's android.os.Build on the plain class path, which breaks later Robolectric tests.
@RunWith(RobolectricTestRunner::class)
class D15AppUpdatesTest {
    private var body = ""
    private var now = 1_000_000L
    private var fetches = 0
    private val preferences = object : AppUpdatePreferences {
        // Long.MIN_VALUE makes the first automatic check due at once.
        override var lastAutomaticCheckMillis = Long.MIN_VALUE
        override var highestPromptedVersion = 0L
    }
    /**
     * 60 acts as the installed version here: a release of 60 reports CURRENT, and 61 counts as
     * newer.
     */
    private val updates = D15AppUpdates(
        CoroutineScope(Dispatchers.Unconfined), preferences, 60L,
        fetch = { fetches++; D15AppRelease.fetch { MemoryConnection(URL(D15AppRelease.MANIFEST_URL), body.toByteArray()) } },
        io = Dispatchers.Unconfined, nowMillis = { now }, waitForIdle = {},
    )

    /**
     * The version name is padded with spaces, which the prompt must trim to 2.2.0.
     */
    private fun release(code: String, url: String = D15AppRelease.DOWNLOAD_URL) =
        """{"packageName":"com.dorrafen.guitar","versionCode":$code,"versionName":" 2.2.0 ","downloadUrl":"$url"}"""

    @Test
    fun aNewerReleaseIsPromptedAndOpensTheCheckedAddress() {
        body = release("61")
        updates.setForeground(true)
        updates.setMainIdle(true)
        // Foreground and idle alone do not prompt; the prompt appears only once the window is
        // focused.
        assertNull(updates.state.value.prompt)
        updates.setWindowFocused(true)
        assertEquals("2.2.0", updates.state.value.prompt?.versionName)
        assertEquals(61L, preferences.highestPromptedVersion)
        val opened = mutableListOf<String>()
        updates.openUpdate { opened += it }
        assertEquals(listOf("https://updates.example/downloads/android/app-latest.apk"), opened)
        assertNull(updates.state.value.prompt)
        // The next automatic check waits a week, and an already prompted version is not prompted again.
        updates.setForeground(false); updates.setForeground(true)
        assertEquals(1, fetches)
        // Adds a week, 604,800,000 ms, so the next foreground fetches again but finds 61 already
        // prompted.
        now += 7 * 24 * 3600 * 1000L
        updates.setForeground(false); updates.setForeground(true); updates.setWindowFocused(true)
        assertEquals(2, fetches)
        assertNull(updates.state.value.prompt)
    }

    @Test
    fun sameAndMalformedReleasesGiveCurrentAndFailed() {
        body = release("60")
        updates.checkManually()
        assertEquals(D15AppUpdates.Feedback.CURRENT, updates.state.value.feedback)
        // A fractional version code, a download address other than the expected one, a foreign
        // package name, truncated JSON and an empty body must each give FAILED.
        for (malformed in listOf(release("61.5"), release("61", "https://download.example/app.apk"),
            release("61").replace("com.dorrafen.guitar", "com.other"), "{", "")) {
            body = malformed
            updates.checkManually()
            assertEquals(malformed, D15AppUpdates.Feedback.FAILED, updates.state.value.feedback)
        }
    }
}
