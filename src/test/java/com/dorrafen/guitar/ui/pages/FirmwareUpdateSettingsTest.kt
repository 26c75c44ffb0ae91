package com.dorrafen.guitar.ui.pages

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.test.core.app.ApplicationProvider
import com.dorrafen.guitar.MemoryConnection
import com.dorrafen.guitar.identity.D15IdentityProtocol
import com.dorrafen.guitar.ota.D15OTADownload
import com.dorrafen.guitar.ota.D15OTAProtocol
import com.dorrafen.guitar.ota.D15OTARelease
import com.dorrafen.guitar.ota.D15OTASession
import com.dorrafen.guitar.ota.D15OTAUpdater
import com.dorrafen.guitar.ui.AppViewModel
import com.dorrafen.guitar.ui.ComposeTestSupport.click
import com.dorrafen.guitar.ui.ComposeTestSupport.find
import com.dorrafen.guitar.ui.ComposeTestSupport.idle
import com.dorrafen.guitar.ui.ComposeTestSupport.node
import com.dorrafen.guitar.standin.StandInGuitar
import com.dorrafen.guitar.ui.D15GuitarTheme
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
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
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val firmware = D15IdentityProtocol.Firmware(2, 1, false, "1.2.0")
    private val connection = D15OTASession.Connection("ble:1", "legacy:AC:DE:48:00:11:22", firmware)
    private val served = mutableMapOf<String, ByteArray>()
    private val open = { uri: URI ->
        MemoryConnection(uri.toURL(), served[uri.toString()] ?: ByteArray(0),
            if (uri.toString() in served) HttpURLConnection.HTTP_OK else HttpURLConnection.HTTP_NOT_FOUND)
    }
    private val session = D15OTASession({ _, _ -> true }, { 0L }, { 1 }, {})
    /** An updater like the view model's, reaching the firmware host only through the open seam. */
    private val updater = D15OTAUpdater(
        CoroutineScope(Dispatchers.Unconfined), session, install = { session.start() }, canInstall = { true },
        io = Dispatchers.Unconfined,
        checkOnline = { c, _ -> D15OTADownload.check(D15OTARelease.manifestURL(c.firmware)!!, c.firmware, "stable", open) },
        fetchPackage = { manifest, c, _, progress ->
            D15OTADownload.download(manifest, D15OTARelease.manifestURL(c.firmware)!!, c.firmware, "stable",
                D15OTARelease.key, open, progress)
        },
    )
    /** A well-formed 1.3.0 package for hardware 2, legacy, whose signature the release key did not make. */
    private val unsigned = ByteArray(D15OTAProtocol.HEADER_SIZE) { 1 }.also { header ->
        "GITAOTA1".toByteArray().copyInto(header)
        byteArrayOf(2, 0, 1, 0, 0x58, 2, 0, 0).copyInto(header, 8)
        MessageDigest.getInstance("SHA-256").digest(ByteArray(600) { it.toByte() }).copyInto(header, 16)
        ByteArray(24).also { "1.3.0".toByteArray().copyInto(it) }.copyInto(header, 48)
    } + ByteArray(600) { it.toByte() }

    private fun show(updater: D15OTAUpdater) = activity.setContent {
        D15GuitarTheme { FirmwareUpdateSettings(viewModel, {}, updater) }
    }

    private fun serveRelease() {
        val sha = MessageDigest.getInstance("SHA-256").digest(unsigned).joinToString("") { "%02x".format(it) }
        val base = "https://download.vendor.example/stable/hw2/legacy/"
        served[base + "latest.json"] = """{"schema":1,"version":"1.3.0","file":"fw.bin","bytes":${unsigned.size},
            "sha256":"$sha","hardware":2,"channel":"stable","requires_identity":false,"compatibility":1}""".toByteArray()
        served[base + "fw.bin"] = unsigned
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
        assertNull(session.firmwarePackage)
    }

    @Test
    fun aLocalFileFailingItsSignatureCheckIsRefused() {
        show(viewModel.otaUpdater)
        viewModel.otaUpdater.connectionChanged(connection)
        val uri = Uri.parse("content://firmware.test/fw.bin")
        shadowOf(app.contentResolver).registerInputStream(uri, unsigned.inputStream())
        click("Install from file")
        click("Choose firmware file")
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        val end = System.currentTimeMillis() + 5000
        while (find("升级文件签名无效", substring = true) == null && System.currentTimeMillis() < end) { idle(); Thread.sleep(10) }
        node("升级文件签名无效", substring = true)
        assertNull(viewModel.otaUpdater.session.firmwarePackage)
    }

    @Test
    fun theProgressOverlayStaysWhileTheSessionIsBusyAndCancels() {
        val guitar = StandInGuitar.attach(app)
        viewModel.setForeground(true)
        activity.setContent { D15GuitarTheme { FirmwareUpdateProgress(viewModel) } }
        viewModel.bleManager.connect(guitar.address)
        val end = System.currentTimeMillis() + 5000
        while (viewModel.identity.state.value.mac == null && System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        }
        // The stand-in is hardware 3, legacy, 3.1.0; the guitar answers no OTA frame, so the session stays busy.
        viewModel.otaUpdater.session.load(D15OTAProtocol.Package(3, "3.2.0", ByteArray(D15OTAProtocol.HEADER_SIZE),
            ByteArray(600), "00".repeat(32), requiresIdentity = false))
        assertTrue(viewModel.startFirmwareUpdate())
        node("Cancel update")
        node("%", substring = true)
        click("Cancel update")
        assertNull(find("Cancel update"))
    }
}
