/*
 * Obtains a bearer token for the official song service, then streams the song package to a file
 * while hashing it. The token is either passed in, earned by having the guitar sign a server
 * challenge for a certificate, or requested through a legacy firmware authorization. Every HTTP
 * exchange goes through the local request helper, which publishes its connection in active so
 * close() can disconnect it from another thread. The local check runs between steps and on every
 * read-loop pass, so cancellation, close(), a lost guitar connection or the deadline stops the
 * work. With a null destination the method returns once it has the token.
 */
package com.dorrafen.guitar.song

import com.dorrafen.guitar.identity.D15IdentityProtocol
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.io.buffered
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Activates the download right for official songs and fetches the song package.
// close() cancels the running transfer and every later check.
class D15OfficialSongService(
    private val open: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection }
) {
    // Nothing resets this flag, so once closed, every later download fails at its first check.
    private val closed = AtomicBoolean(false)
    // Holds the connection of the request in flight, or null between requests.
    private val active = AtomicReference<HttpURLConnection?>(null)

    fun close() {
        closed.set(true)
        // getAndSet takes the connection atomically, so only one side removes it from active, and
        // disconnecting cuts off a transfer blocked on another thread.
        active.getAndSet(null)?.disconnect()
    }

    suspend fun download(
        certificate: ByteArray?,
        destination: File?,
        checkConnection: suspend () -> Unit,
        sign: suspend (ByteArray, Long) -> ByteArray,
        progress: suspend (String, Int) -> Unit,
        token: String? = null,
        authorized: suspend (String) -> Unit = {},
        legacyFirmware: D15IdentityProtocol.Firmware? = null,
    ) {
        withContext(Dispatchers.IO) {
            require(!(certificate != null && legacyFirmware != null)) {
                "歌曲激活方式不能同时使用"
            }
            // With a token, neither credential is needed; without one, xor demands exactly one of
            // certificate or legacyFirmware, so both null fails here.
            require(token != null || ((certificate != null) xor (legacyFirmware != null))) {
                "请先连接吉他并通过兼容检查"
            }
            // The whole activation and download must finish within three minutes.
            val deadline = System.nanoTime() + 180_000_000_000L

            // Stops on cancellation, on close(), on a lost guitar connection and after the deadline.
            suspend fun check() {
                currentCoroutineContext().ensureActive()
                // Closing surfaces as a CancellationException rather than an ordinary error.
                if (closed.get()) throw CancellationException()
                checkConnection()
                if (System.nanoTime() >= deadline) {
                    throw IllegalStateException("下载超时，请重试")
                }
            }

            // maximumResponseBytes only bounds the declared Content-Length, which is -1 when
            // absent and then passes; read must bound the bytes it actually consumes.
            suspend fun <T> request(
                path: String,
                body: ByteArray?,
                bearer: String?,
                maximumResponseBytes: Int = 16384,
                read: suspend (InputStream, HttpURLConnection) -> T
            ): T {
                check()
                val target = "${D15OfficialSongContract.BASE}/$path"
                val connection = open(URL(target))
                // Registered before the next check, so a close() racing with this point still
                // finds and disconnects the connection.
                active.set(connection)
                try {
                    check()
                    // Redirects are not followed, so the response comes from target itself.
                    connection.instanceFollowRedirects = false
                    connection.useCaches = false
                    connection.connectTimeout = 20000
                    connection.readTimeout = 30000
                    connection.setRequestProperty("Accept-Encoding", "identity")
                    connection.setRequestProperty("Cache-Control", "no-store")
                    connection.setRequestProperty("Cookie", "")
                    connection.setRequestProperty("Accept", if (bearer == null) "application/json" else "application/zip")
                    if (body != null) {
                        // Request bodies are capped at 4096 bytes; fixed-length streaming then
                        // sends exactly body.size bytes.
                        require(body.size <= 4096)
                        connection.requestMethod = "POST"
                        connection.doOutput = true
                        connection.setFixedLengthStreamingMode(body.size)
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        connection.outputStream.use { it.write(body) }
                    }
                    if (bearer != null) {
                        connection.setRequestProperty("Authorization", "Bearer $bearer")
                    }
                    // Reading responseCode completes the request, and the header checks below
                    // apply to this response.
                    D15OfficialSongContract.checkHTTP(connection.responseCode, connection.url.toString(), target)
                    require(connection.contentLengthLong <= maximumResponseBytes) { "歌曲服务返回的文件过大" }
                    // Compressed responses are refused; only plain bytes are accepted.
                    require(connection.getHeaderField("Content-Encoding").orEmpty() in listOf("", "identity")) {
                        "歌曲服务返回的信息不正确"
                    }
                    check()
                    return connection.inputStream.use { read(it, connection) }
                } finally {
                    // Clears active only if it still holds this connection, because close() may
                    // already have taken it.
                    active.compareAndSet(connection, null)
                    connection.disconnect()
                }
            }

            suspend fun post(path: String, body: JSONObject): ByteArray {
                // post sends no bearer, so the Accept header asks for JSON.
                val request = body.toString().toByteArray(Charsets.UTF_8)
                return request(path, request, null) { data, _ ->
                    val response = ByteArrayOutputStream()
                    val buffer = ByteArray(4096)
                    while (true) {
                        check()
                        val bytesRead = data.read(buffer)
                        if (bytesRead < 0) break
                        // Caps the real body at 16384 bytes whatever the headers said; for
                        // example, 14000 bytes already read plus a 4096-byte chunk fails.
                        require(response.size() + bytesRead <= 16384) {
                            "歌曲服务返回的信息过大"
                        }
                        response.write(buffer, 0, bytesRead)
                    }
                    response.toByteArray()
                }
            }

            // A supplied token is validated and used as is, with no activation step and no
            // authorized callback.
            val bearer = if (token != null) {
                require(D15OfficialSongContract.validToken(token))
                token
            } else {
                progress("正在激活本机下载资格，请保持吉他连接", 0)
                val authorizationRequest = if (legacyFirmware != null) {
                    D15OfficialSongContract.legacyAuthorization(legacyFirmware)
                } else {
                    val challenge = D15OfficialSongContract.challenge(post(
                        "challenge",
                        JSONObject().put(
                            "certificate_base64",
                            Base64.getEncoder().encodeToString(requireNotNull(certificate))
                        )
                    ))
                    check()
                    // check runs on both sides of sign, so a close or lost connection during
                    // signing stops before authorize is posted.
                    val response = sign(challenge.payload, challenge.expires)
                    check()
                    JSONObject()
                        .put("challenge_id", challenge.id)
                        .put("signature_base64", Base64.getEncoder().encodeToString(response))
                }
                val authorization = D15OfficialSongContract.authorization(post("authorize", authorizationRequest))
                check()
                // Called before any download, so the caller receives the token even if the package
                // transfer later fails.
                authorized(authorization.token)
                authorization.token
            }
            // A null destination means authorize only.
            if (destination == null) return@withContext

            progress("正在下载官方曲包", 0)
            try {
                // 104857600 bytes is 100 × 1024 × 1024, the bound on the declared download length.
                request("download", null, bearer, 104857600) { data, connection ->
                    val info = D15OfficialSongContract.packageInfo(
                        connection.getHeaderField("X-D15-Song-Size"),
                        connection.getHeaderField("X-D15-Song-SHA256")
                    )
                    // The declared length may not exceed the size promised in the X-D15-Song-Size
                    // header.
                    require(connection.contentLengthLong <= info.bytes) { "歌曲包大小不正确，已停止下载" }
                    val digest = MessageDigest.getInstance("SHA-256")
                    val buffer = ByteArray(16384)
                    var total = 0L
                    var lastPercent = -1
                    destination.outputStream().buffered().use { output ->
                        while (true) {
                            check()
                            val bytesRead = data.read(buffer)
                            if (bytesRead < 0) break
                            total += bytesRead
                            // Also enforced on the bytes actually received, since the declared
                            // length can be missing.
                            require(total <= info.bytes) { "歌曲包大小不正确，已停止下载" }
                            digest.update(buffer, 0, bytesRead)
                            output.write(buffer, 0, bytesRead)
                            // Integer percent, e.g. 52428800 of 104857600 bytes gives 50; progress
                            // fires only when this value changes.
                            val percent = (total * 100 / info.bytes).toInt()
                            if (percent != lastPercent) {
                                lastPercent = percent
                                progress(D15OfficialSongs.downloadMessage(total, info.bytes, percent), percent)
                            }
                        }
                    }
                    // Runs after output is closed, checking the received count and SHA-256 digest
                    // against the header values.
                    info.verifyPackage(total, digest.digest())
                }
                // One last check, so a close or timeout arriving just after verification still
                // fails and deletes the file.
                check()
            } catch (e: Exception) {
                // A failed or interrupted download must not leave a partial package behind.
                destination.delete()
                // The CancellationException thrown by check is also an Exception, so cancelled
                // runs delete the file too; rethrowing e keeps its original type.
                throw e
            }
        }
    }
}
