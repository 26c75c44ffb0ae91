/*
 * Checks for and downloads firmware updates for a guitar over HTTPS. check reads a JSON manifest
 * of at most 64 KiB through read, and manifest parses it and validates it against the device's
 * firmware description and channel. download takes that Manifest and resolves its file name
 * against the same URL. It then streams exactly up to the declared byte count with progress
 * reporting and a 60-second overall deadline, and verify parses the package with a public key and
 * cross-checks it against the manifest. isNewer orders version strings so callers can decide
 * whether an offered version is an upgrade.
 */
package com.dorrafen.guitar.ota

import com.dorrafen.guitar.identity.D15IdentityProtocol
import kotlinx.coroutines.ensureActive
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.security.PublicKey
import kotlin.coroutines.coroutineContext
import kotlin.text.Charsets

object D15OTADownload {
    data class Manifest(
        val version: String,
        val file: String,
        val bytes: Int,
        val sha256: String,
        val hardware: Int,
        val channel: String,
        val requiresIdentity: Boolean = true,
        val compatibility: Int = 1
    ) {
        /**
         * The first requirement checks that the manifest fits this device, and compatibility must
         * be exactly 1 on both sides. The second checks format. Versions have three numeric parts
         * of up to three digits with no leading zeros, plus up to four prerelease identifiers, so
         * "1.2.3-rc.1" passes and "01.2.3" fails. File names contain no slash, so URI resolution
         * keeps them beside the manifest.
         */
        fun validate(firmware: D15IdentityProtocol.Firmware, expectedChannel: String) {
            require(
                channel == expectedChannel && channel.isNotBlank() &&
                    hardware == firmware.hardware && D15OTARelease.supports(firmware) &&
                        requiresIdentity == firmware.requiresIdentity &&
                        compatibility == 1 && compatibility == firmware.compatibility
            ) { "服务器暂无适用于这把吉他的固件" }
            require(
                version.matches(Regex("^(?:0|[1-9][0-9]{0,2})[.](?:0|[1-9][0-9]{0,2})[.](?:0|[1-9][0-9]{0,2})(?:-[0-9A-Za-z-]{1,32}(?:[.][0-9A-Za-z-]{1,32}){0,3})?$")) &&
                        file.length <= 128 &&
                        file.matches(Regex("^[A-Za-z0-9._-]+$")) && !file.contains("..") &&
                        bytes in (D15OTAProtocol.HEADER_SIZE + 1)..D15OTAProtocol.MAX_SIZE &&
                        sha256.matches(Regex("^[a-f0-9]{64}$"))
            ) { "服务器的固件版本信息不正确" }
        }

        fun verify(
            data: ByteArray,
            firmware: D15IdentityProtocol.Firmware,
            key: PublicKey
        ): D15OTAProtocol.Package {
            // Passing its own channel makes the channel comparison pass trivially, so this
            // re-checks only hardware, identity, compatibility and format.
            validate(firmware, channel)
            // Compares the size before the package is parsed.
            require(data.size == bytes) { "下载文件与版本信息不一致" }
            val packageData = D15OTAProtocol.parsePackage(data, key)
            // The signed package must agree with the manifest's version and hash and with the
            // device.
            require(
                packageData.version == version &&
                    packageData.sha256 == sha256 &&
                    packageData.matches(firmware)
            ) {
                "下载文件与版本信息不一致"
            }
            return packageData
        }
    }

    fun manifest(data: ByteArray, firmware: D15IdentityProtocol.Firmware, channel: String): Manifest {
        // The 64 KiB cap matches the limit check uses when reading the manifest.
        require(data.size <= 64 * 1024 && channel.isNotBlank()) { "服务器的固件版本信息不正确" }
        val json = JSONObject(String(data, Charsets.UTF_8))
        // The cast only accepts values org.json parsed as Int, so decimals and values beyond Int
        // range fail; a missing key throws from get.
        fun number(name: String): Int = json.get(name) as? Int ?: throw IllegalArgumentException("Failed requirement.")
        fun string(name: String): String = json.get(name) as? String ?: throw IllegalArgumentException("Failed requirement.")
        require(
            number("schema") == 1 &&
                json.get("requires_identity") is Boolean
        ) {
            "服务器暂无适用于这把吉他的固件"
        }
        return Manifest(
            version = string("version"),
            file = string("file"),
            bytes = number("bytes"),
            sha256 = string("sha256"),
            hardware = number("hardware"),
            channel = string("channel"),
            requiresIdentity = json.getBoolean("requires_identity"),
            compatibility = number("compatibility")
        ).also { it.validate(firmware, channel) }
    }

    private fun versionParts(version: String): Pair<List<Int>, List<String>>? {
        // Splits only at the first hyphen, so "1.2.3-rc-1" gives the prerelease "rc-1".
        // "1.2.3-rc.1" yields ([1, 2, 3], ["rc", "1"]).
        val release = version.split('-', limit = 2)
        val numbers = release[0].split('.').map { it.toIntOrNull() ?: return null }
        if (numbers.size != 3 || numbers.any { it < 0 }) return null
        val prerelease = release.getOrNull(1)?.split('.')?.filter(String::isNotEmpty).orEmpty()
        return numbers to prerelease
    }

    /**
     * Unparseable versions on either side never count as newer.
     */
    fun isNewer(candidate: String, current: String): Boolean {
        val next = versionParts(candidate) ?: return false
        val old = versionParts(current) ?: return false
        for ((n, o) in next.first.zip(old.first)) {
            if (n != o) return n > o
        }
        // A release outranks any prerelease of the same numbers: "1.0.0" beats "1.0.0-rc", while
        // two equal releases give false.
        if (next.second.isEmpty() || old.second.isEmpty()) return next.second.isEmpty() && old.second.isNotEmpty()
        for ((n, o) in next.second.zip(old.second)) {
            if (n != o) {
                val nn = n.toIntOrNull()
                val oo = o.toIntOrNull()
                // Numeric identifiers compare as numbers, so "rc.10" beats "rc.2", and they rank
                // below alphanumeric ones; other identifiers compare by string order.
                return when {
                    nn != null && oo != null -> nn > oo
                    nn != null -> false
                    oo != null -> true
                    else -> n > o
                }
            }
        }
        // With an equal common prefix the longer list wins: "1.0.0-rc.1" beats "1.0.0-rc".
        return next.second.size > old.second.size
    }

    fun validateURL(url: URI) {
        require(
            url.scheme == "https" &&
                !url.host.isNullOrBlank() &&
                url.userInfo == null &&
                url.fragment == null
        ) { "暂未配置有效的固件下载地址" }
    }

    /**
     * Reads in 16 KiB chunks, checking for cancellation before each read and after the last one.
     * The initial buffer is capped at 64 KiB.
     */
    suspend fun readLimited(
        input: InputStream,
        limit: Int,
        progress: suspend (Int) -> Unit = {}
    ): ByteArray {
        val output = ByteArrayOutputStream(minOf(limit, 65_536))
        val chunk = ByteArray(16_384)
        while (true) {
            coroutineContext.ensureActive()
            val read = input.read(chunk)
            if (read < 0) break
            // Checked before writing, so the buffer never holds more than limit bytes.
            require(output.size() + read <= limit) { "下载文件大小不符合预期" }
            output.write(chunk, 0, read)
            progress(output.size())
        }
        coroutineContext.ensureActive()
        return output.toByteArray()
    }

    private suspend fun read(
        endpoint: URI,
        maxBytes: Int,
        open: (URI) -> HttpURLConnection,
        progress: suspend (Int, Int) -> Unit = { _, _ -> }
    ): ByteArray {
        coroutineContext.ensureActive()
        validateURL(endpoint)
        val connection = open(endpoint)
        try {
            coroutineContext.ensureActive()
            // With redirects off, a 3xx response fails the status check instead of leaving the
            // endpoint that validateURL accepted.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 20_000
            connection.readTimeout = 20_000
            // Asking for an uncompressed body keeps the byte count equal to the stored file size.
            connection.setRequestProperty("Accept-Encoding", "identity")
            // The overall deadline is checked only after each chunk, on top of the 20-second
            // connect and read timeouts.
            val deadline = System.nanoTime() + 60_000_000_000L
            // An unknown length is reported as -1 and passes this check, leaving readLimited to
            // enforce the cap.
            require(
                connection.responseCode == HttpURLConnection.HTTP_OK &&
                    connection.contentLengthLong <= maxBytes
            ) { "固件下载服务暂不可用或文件过大" }
            return connection.inputStream.use {
                readLimited(it, maxBytes) { size ->
                    // Abort once the overall download deadline has passed.
                    require(System.nanoTime() < deadline) { "下载超时，请稍后重试" }
                    progress(size, maxBytes)
                }
            }
        } finally { connection.disconnect() }
    }

    suspend fun check(
        url: URI,
        firmware: D15IdentityProtocol.Firmware,
        channel: String,
        open: (URI) -> HttpURLConnection = { it.toURL().openConnection() as HttpURLConnection }
    ): Manifest {
        return manifest(read(url, 64 * 1024, open), firmware, channel)
    }

    suspend fun download(
        manifest: Manifest,
        url: URI,
        firmware: D15IdentityProtocol.Firmware,
        channel: String,
        key: PublicKey,
        open: (URI) -> HttpURLConnection = { it.toURL().openConnection() as HttpURLConnection },
        progress: suspend (Int, Int) -> Unit
    ): D15OTAProtocol.Package {
        coroutineContext.ensureActive()
        validateURL(url)
        manifest.validate(firmware, channel)
        val fileEndpoint = url.resolve(manifest.file)
        // Requires the same host and port as the manifest URL.
        require(fileEndpoint.host == url.host && fileEndpoint.port == url.port) {
            "升级文件地址不正确"
        }
        progress(0, manifest.bytes)
        // The manifest's byte count is the read cap, and verify then requires the data to be
        // exactly that size.
        val data = read(fileEndpoint, manifest.bytes, open, progress)
        coroutineContext.ensureActive()
        return manifest.verify(data, firmware, key)
    }
}
