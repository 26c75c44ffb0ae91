package com.dorrafen.guitar.ui.pages

import android.app.Application
import android.net.Uri
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.test.core.app.ApplicationProvider
import com.dorrafen.guitar.ota.D15OTAProtocol
import com.dorrafen.guitar.ota.D15OTAUpdater
import com.dorrafen.guitar.ota.FirmwareHostFake
import com.dorrafen.guitar.ota.manifest
import com.dorrafen.guitar.ota.unsignedPackage
import com.dorrafen.guitar.song.waitUntil
import com.dorrafen.guitar.standin.StandInGuitar
import com.dorrafen.guitar.ui.AppViewModel
import com.dorrafen.guitar.ui.ComposeTestSupport.click
import com.dorrafen.guitar.ui.ComposeTestSupport.find
import com.dorrafen.guitar.ui.ComposeTestSupport.node
import com.dorrafen.guitar.ui.ComposeTestSupport.pick
import com.dorrafen.guitar.ui.D15GuitarTheme
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FirmwareUpdateSettingsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>().also {
        // Animations end at once; Robolectric's frames don't advance their clock.
        Settings.Global.putFloat(it.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }
    private val viewModel = AppViewModel(app)
    /**
     * One activity hosts each test's content; show() replaces it with the settings screen bound to
     * the given updater.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val host = FirmwareHostFake()
    private val connection = host.connection
    private val served = host.served
    private val session = host.session
    private val updater = host.updater
    /**
     * Version 1.3.0 appears both in the manifest and in the button label the tests click.
     */
    private val unsigned = unsignedPackage("1.3.0")

    private fun show(updater: D15OTAUpdater) = activity.setContent {
        D15GuitarTheme { FirmwareUpdateSettings(viewModel, {}, updater) }
    }

    private fun serveRelease() {
        // The manifest and the binary are keyed under the fake host's base address, and the
        // manifest names the same unsigned package.
        served[host.base + "latest.json"] = manifest("1.3.0", unsigned)
        served[host.base + "fw.bin"] = unsigned
    }

    @Test
    fun openingChecksOnlineAndOffersTheNewerFirmware() {
        serveRelease()
        updater.connectionChanged(connection)
        show(updater)
        node("A newer firmware version is available.")
        node("1.3.0")
        node("Download and install 1.3.0")
    }

    @Test
    fun anUnsignedReleaseIsRefusedAndNothingInstalls() {
        serveRelease()
        updater.connectionChanged(connection)
        show(updater)
        click("Download and install 1.3.0")
        node("升级文件签名无效", substring = true)
        // No package may reach the session after the refusal.
        assertNull(session.firmwarePackage)
    }

    @Test
    fun aLocalFileFailingItsSignatureCheckIsRefused() {
        show(viewModel.otaUpdater)
        // The view model's own updater is used here, because the file picker path goes through it;
        // the content resolver then serves the unsigned bytes for the picked URI.
        viewModel.otaUpdater.connectionChanged(connection)
        val uri = Uri.parse("content://firmware.test/fw.bin")
        shadowOf(app.contentResolver).registerInputStream(uri, unsigned.inputStream())
        click("Install from file")
        click("Choose firmware file")
        // pick answers the activity's pending file request; the refusal shows up only later, so
        // the test waits for it.
        pick(activity, uri)
        waitUntil { find("升级文件签名无效", substring = true) != null }
        assertNull(viewModel.otaUpdater.session.firmwarePackage)
    }

    @Test
    fun theProgressOverlayStaysWhileTheSessionIsBusyAndCancels() {
        val guitar = StandInGuitar.attach(app)
        viewModel.setForeground(true)
        activity.setContent { D15GuitarTheme { FirmwareUpdateProgress(viewModel) } }
        viewModel.bleManager.connect(guitar.address)
        val end = System.currentTimeMillis() + 5000
        // Polls the main looper in 50 ms steps, for up to five seconds, until the identity reports
        // a MAC, meaning the connection handshake has run.
        while (viewModel.identity.state.value.mac == null && System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        }
        // The stand-in is hardware 3, legacy, 3.1.0; the guitar answers no OTA frame, so the session stays busy.
        viewModel.otaUpdater.session.load(D15OTAProtocol.Package(3, "3.2.0", ByteArray(D15OTAProtocol.HEADER_SIZE),
            ByteArray(600), "00".repeat(32), requiresIdentity = false))
        // startFirmwareUpdate must accept the loaded package; the overlay then shows a cancel
        // button and a percentage.
        assertTrue(viewModel.startFirmwareUpdate())
        node("Cancel update")
        node("%", substring = true)
        click("Cancel update")
        // Cancelling must remove the overlay even though the session never finished.
        assertNull(find("Cancel update"))
    }
}
