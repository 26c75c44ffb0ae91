/*
 * Renders AppUpdateHost over a real AppViewModel and drives its prompt by writing straight into
 * the private "mutable" state flow of appUpdates through reflection. The test checks that Update
 * starts an activity on the download URL and removes the prompt text. It then checks that Later
 * clears the prompt without starting anything.
 */
package com.dorrafen.guitar.ui

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.test.core.app.ApplicationProvider
import com.dorrafen.guitar.ui.ComposeTestSupport.click
import com.dorrafen.guitar.ui.ComposeTestSupport.find
import com.dorrafen.guitar.update.D15AppRelease
import com.dorrafen.guitar.update.D15AppUpdates
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdateUITest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun thePromptGoesToTheDownloadOrWaitsForLater() {
        val vm = AppViewModel(app)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { D15GuitarTheme { AppUpdateHost(vm, active = true) } }
        // The prompt a check would raise; a real check would fetch from the release host.
        @Suppress("UNCHECKED_CAST")
        val state = D15AppUpdates::class.java.getDeclaredField("mutable").apply { isAccessible = true }
            .get(vm.appUpdates) as MutableStateFlow<D15AppUpdates.State>
        // The prompt text asserted below is built from the release's version name, 2.2.0.
        val prompt = D15AppUpdates.State(prompt = D15AppRelease(61, "2.2.0", "Fixes"))
        state.value = prompt
        click("Update")
        assertEquals(D15AppRelease.DOWNLOAD_URL, shadowOf(app).nextStartedActivity.dataString)
        assertNull(find("Version 2.2.0 is available"))
        // Update cleared the prompt, so it is set again before Later is tested.
        state.value = prompt
        click("Later")
        assertNull(vm.appUpdates.state.value.prompt)
        // nextStartedActivity was already consumed after Update, so null here means Later started
        // nothing.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
