package com.dorrafen.guitar.ota

import com.dorrafen.guitar.MemoryConnection
import com.dorrafen.guitar.identity.D15IdentityProtocol
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * The firmware host of a legacy hardware-2 guitar on 1.2.0, answered from [served], and an updater
 * like the view model's that reaches it only through the open seam.
 */
internal class FirmwareHostFake {
    val firmware = D15IdentityProtocol.Firmware(2, 1, false, "1.2.0")
    val connection = D15OTASession.Connection("ble:1", "legacy:AC:DE:48:00:11:22", firmware)
    val base = "https://download.vendor.example/stable/hw2/legacy/"
    val served = mutableMapOf<String, ByteArray>()
    private val open = { uri: URI ->
        MemoryConnection(uri.toURL(), served[uri.toString()] ?: ByteArray(0),
            if (uri.toString() in served) HttpURLConnection.HTTP_OK else HttpURLConnection.HTTP_NOT_FOUND)
    }
    val session = D15OTASession({ _, _ -> true }, { 0L }, { 1 }, {})
    val updater = D15OTAUpdater(
        CoroutineScope(Dispatchers.Unconfined), session, install = { session.start() }, canInstall = { true },
        io = Dispatchers.Unconfined,
        checkOnline = { c, _ -> D15OTADownload.check(D15OTARelease.manifestURL(c.firmware)!!, c.firmware, "stable", open) },
        fetchPackage = { manifest, c, _, progress ->
            D15OTADownload.download(manifest, D15OTARelease.manifestURL(c.firmware)!!, c.firmware, "stable",
                D15OTARelease.key, open, progress)
        },
    )
}

/** A well-formed package for hardware 2, legacy, whose signature the release key did not make. */
fun unsignedPackage(version: String): ByteArray {
    val application = ByteArray(600) { it.toByte() }
    val header = ByteArray(D15OTAProtocol.HEADER_SIZE) { 1 }
    "GITAOTA1".toByteArray().copyInto(header)
    byteArrayOf(2, 0, 1, 0, 0x58, 2, 0, 0).copyInto(header, 8)
    MessageDigest.getInstance("SHA-256").digest(application).copyInto(header, 16)
    ByteArray(24).also { version.toByteArray().copyInto(it) }.copyInto(header, 48)
    return header + application
}

fun manifest(version: String, file: ByteArray, hardware: Int = 2) = """{"schema":1,"version":"$version",
    "file":"fw.bin","bytes":${file.size},"sha256":"${MessageDigest.getInstance("SHA-256").digest(file)
    .joinToString("") { "%02x".format(it) }}","hardware":$hardware,"channel":"stable",
    "requires_identity":false,"compatibility":1}""".toByteArray()
