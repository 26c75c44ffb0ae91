package com.dorrafen.guitar.ota

import com.dorrafen.guitar.MemoryConnection
import com.dorrafen.guitar.identity.D15IdentityProtocol
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric: outside it, a coroutine failure makes kotlinx.coroutines initialize
// android-all's android.os.Build on the plain class path, which breaks later Robolectric tests.
@RunWith(RobolectricTestRunner::class)
class D15OTAUpdaterTest {
    private val firmware = D15IdentityProtocol.Firmware(2, 1, false, "1.2.0")
    private val connection = D15OTASession.Connection("ble:1", "legacy:AC:DE:48:00:11:22", firmware)
    private val base = "https://download.vendor.example/stable/hw2/legacy/"
    private val served = mutableMapOf<String, ByteArray>()
    private val open = { uri: URI ->
        MemoryConnection(uri.toURL(), served[uri.toString()] ?: ByteArray(0),
            if (uri.toString() in served) HttpURLConnection.HTTP_OK else HttpURLConnection.HTTP_NOT_FOUND)
    }
    private val session = D15OTASession({ _, _ -> true }, { 0L }, { 1 }, {})
    private val updater = D15OTAUpdater(
        CoroutineScope(Dispatchers.Unconfined), session, install = { session.start() }, canInstall = { true },
        io = Dispatchers.Unconfined,
        checkOnline = { c, _ -> D15OTADownload.check(D15OTARelease.manifestURL(c.firmware)!!, c.firmware, "stable", open) },
        fetchPackage = { manifest, c, _, progress ->
            D15OTADownload.download(manifest, D15OTARelease.manifestURL(c.firmware)!!, c.firmware, "stable",
                D15OTARelease.key, open, progress)
        },
    )

    /** A well-formed package for hardware 2, legacy, whose signature the release key did not make. */
    private fun unsignedPackage(version: String): ByteArray {
        val application = ByteArray(600) { it.toByte() }
        val header = ByteArray(D15OTAProtocol.HEADER_SIZE) { 1 }
        "GITAOTA1".toByteArray().copyInto(header)
        byteArrayOf(2, 0, 1, 0, 0x58, 2, 0, 0).copyInto(header, 8)
        MessageDigest.getInstance("SHA-256").digest(application).copyInto(header, 16)
        ByteArray(24).also { version.toByteArray().copyInto(it) }.copyInto(header, 48)
        return header + application
    }

    private fun manifest(version: String, file: ByteArray, hardware: Int = 2) = """{"schema":1,"version":"$version",
        "file":"fw.bin","bytes":${file.size},"sha256":"${MessageDigest.getInstance("SHA-256").digest(file)
        .joinToString("") { "%02x".format(it) }}","hardware":$hardware,"channel":"stable",
        "requires_identity":false,"compatibility":1}""".toByteArray()

    @Test
    fun aPackageWithoutTheReleaseSignatureIsRefused() {
        val file = unsignedPackage("1.3.0")
        served[base + "latest.json"] = manifest("1.3.0", file)
        served[base + "fw.bin"] = file
        updater.connectionChanged(connection)
        assertTrue(updater.canCheckOnline)
        updater.checkLatest()
        assertEquals(D15OTAUpdater.CheckResult.AVAILABLE, updater.download.value.checkResult)
        assertTrue(updater.canDownloadAndInstall)
        updater.downloadAndInstall()
        assertTrue(updater.download.value.status.endsWith("升级文件签名无效"))
        assertFalse(updater.download.value.busy)
        assertNull(session.firmwarePackage)
        assertEquals(D15OTASession.Stage.IDLE, session.state.value.stage)
        // A file from storage passes the same check.
        updater.load { file }
        assertTrue(updater.download.value.status.endsWith("升级文件签名无效"))
    }

    @Test
    fun checksReportCurrentVersionsAndRefuseOtherGuitarsManifests() {
        updater.connectionChanged(connection)
        served[base + "latest.json"] = manifest("1.2.0", unsignedPackage("1.2.0"))
        updater.checkLatest()
        assertEquals(D15OTAUpdater.CheckResult.CURRENT, updater.download.value.checkResult)
        assertFalse(updater.canDownloadAndInstall)
        served[base + "latest.json"] = manifest("1.10.0", unsignedPackage("1.10.0"), hardware = 3)
        updater.checkLatest()
        assertNull(updater.download.value.checkResult)
        assertTrue(updater.download.value.status.endsWith("服务器暂无适用于这把吉他的固件"))
        served.clear()
        updater.checkLatest()
        assertTrue(updater.download.value.status.endsWith("固件下载服务暂不可用或文件过大"))
        // Without a connection nothing can be checked.
        updater.connectionChanged(null)
        assertFalse(updater.canCheckOnline)
    }
}
