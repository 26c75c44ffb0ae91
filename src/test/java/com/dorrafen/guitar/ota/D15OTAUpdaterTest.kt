package com.dorrafen.guitar.ota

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
    private val host = FirmwareHostFake()
    private val connection = host.connection
    private val base = host.base
    private val served = host.served
    private val session = host.session
    private val updater = host.updater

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
