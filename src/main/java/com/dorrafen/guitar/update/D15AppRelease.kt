/*
 * Downloads a small JSON release manifest and turns it into a checked release record with a
 * version code, a name and notes. fetch configures the connection from open, requires a 200 status
 * and a size within bounds, streams the body under a byte cap and a time limit, hands the bytes to
 * parse, and disconnects on success or failure. parse accepts only a manifest whose package name
 * and download URL match fixed values and whose fields have the expected types and bounds. Any
 * failure is thrown rather than returned.
 */
package com.dorrafen.guitar.update

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

data class D15AppRelease(
    val versionCode: Long,
    val versionName: String,
    val notes: String
) {
    companion object {
        const val MANIFEST_URL = "https://updates.example/downloads/android/latest.json"
        const val DOWNLOAD_URL = "https://updates.example/downloads/android/app-latest.apk"
        /**
         * 32,768 bytes, applied to the declared length, the streamed body and parse's input.
         */
        private const val MAX_BYTES = 32 * 1024

        fun fetch(
            open: () -> HttpURLConnection = { URL(MANIFEST_URL).openConnection() as HttpURLConnection }
        ): D15AppRelease {
            val connection = open()
            try {
                // With redirects off, a 3xx reply fails the status check below.
                connection.instanceFollowRedirects = false
                connection.useCaches = false
                connection.connectTimeout = 5_000
                connection.readTimeout = 5_000
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("Accept-Encoding", "identity")
                // An unknown length reports -1 and passes here, so the loop's byte cap still
                // guards the body.
                check(connection.responseCode == HttpURLConnection.HTTP_OK && connection.contentLengthLong <= MAX_BYTES)
                // Overall time limit for reading the whole body
                val deadline = System.nanoTime() + 10_000_000_000
                val body = ByteArrayOutputStream()
                connection.inputStream.use { input ->
                    val buffer = ByteArray(4096)
                    while (true) {
                        // Checked only between reads; one blocked read is bounded by readTimeout
                        // instead.
                        check(System.nanoTime() < deadline)
                        val read = input.read(buffer)
                        if (read < 0) break
                        // For example, 30,000 bytes held plus a 4,096-byte read is 34,096, which
                        // exceeds 32,768, so fetch throws before writing a partial chunk.
                        require(body.size() + read <= MAX_BYTES)
                        body.write(buffer, 0, read)
                    }
                }
                return parse(body.toByteArray())
            } finally {
                connection.disconnect()
            }
        }

        fun parse(bytes: ByteArray): D15AppRelease {
            require(bytes.size <= MAX_BYTES)
            val json = JSONObject(String(bytes, Charsets.UTF_8))
            require(json.get("packageName") == "com.dorrafen.guitar")
            val code = json.get("versionCode")
            // A fractional number is rejected even if its value is whole.
            require(code is Int || code is Long)
            val version = (code as Number).toLong()
            require(version in 1L..2_100_000_000L)
            val name = json.get("versionName")
            // Length and blank checks run before trimming, so surrounding spaces count toward the
            // 64.
            require(name is String && name.isNotBlank() && name.length <= 64 && name.all { !Character.isISOControl(it) })
            require(json.get("downloadUrl") == DOWNLOAD_URL)
            // A missing key yields empty notes, but a JSON null fails the String check below.
            val notes = if (json.has("releaseNotes")) json.get("releaseNotes") else ""
            require(notes is String && notes.length <= 2000)
            return D15AppRelease(version, name.trim(), notes.trim())
        }
    }
}
